/*
 * Provides an EditText for DSP value entry. Its keyboard shows a Done key, and releasing Back
 * hides the keyboard and drops focus. When focus leaves an empty or whitespace-only field, the
 * field is refilled with a default value. When the field gains focus, the soft keyboard is
 * requested. The default value and unit come from XML styleable attributes or from setters.
 */
package com.cyvotra.zapco.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.utils.LogUtil;

public class DspEditText extends AppCompatEditText {

	private static final String TAG = DspEditText.class.getSimpleName();
	private boolean mIsEdit = true;
	private InputMethodManager imm = null;
	/**
	 * TypedArray.getString returns null for an absent attribute, so after XML inflation this may
	 * be null, and then blurring an empty field leaves it empty.
	 */
	private String mDefaultValue = "";
	private String mValueUnit = "";

	public DspEditText(Context context) {
		super(context);
		initView(context);
	}

	public DspEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the custom default_value and valueUnit attributes; recycle returns the TypedArray
		// to the pool, so it must not be read afterwards.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.dsp_edit_text);
		mDefaultValue = a.getString(R.styleable.dsp_edit_text_default_value);
		mValueUnit = a.getString(R.styleable.dsp_edit_text_valueUnit);
		a.recycle();
		initView(context);
	}

	public DspEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.dsp_edit_text, defStyleAttr, 0);
		mDefaultValue = a.getString(R.styleable.dsp_edit_text_default_value);
		mValueUnit = a.getString(R.styleable.dsp_edit_text_valueUnit);
		a.recycle();
		initView(context);
	}

	/**
	 * Every constructor calls this last, so imm is set before the key and focus handlers use it.
	 */
	private void initView(Context context) {
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * onKeyPreIme sees Back before the IME consumes it. Acting only on ACTION_UP runs this once
	 * per press, and super still handles the key normally.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// on back key release, drop focus and hide the soft keyboard
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			this.clearFocus();
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		LogUtil.d(TAG, "onFocusChanged focused=" + focused);

		// Because of the trim, "  " counts as empty and is replaced by mDefaultValue.
		if (focused == false) {
			String editValue = getText().toString().trim();
			if (editValue.length() == 0) {
				setText(mDefaultValue);
			}
		} else // get focus
		{
			imm.showSoftInput(this, 0);
		}
	}

	@Override
	protected MovementMethod getDefaultMovementMethod() {
		// Returning null leaves the text without a default movement method when editing is turned
		// off.
		if (mIsEdit) {
			return super.getDefaultMovementMethod();
		} else {
			return null;
		}
	}

	public void setDefaultValue(String defaultValue) {
		mDefaultValue = defaultValue;
	}

	public void setValueUnit(String valueUnit) {
		mValueUnit = valueUnit;
	}

	public void setEditFlag(boolean isEdit) {
		mIsEdit = isEdit;
	}

	public boolean isEdit() {
		return mIsEdit;
	}
}
