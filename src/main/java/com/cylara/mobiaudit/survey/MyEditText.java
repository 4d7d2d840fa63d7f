package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.model.SessionLogger;
import com.cylara.mobiaudit.util.StringUtil;

public class MyEditText extends EditText {

  /**
   * Set by TextBoxActivity in onCreate; a back key arriving while this is null throws.
   */
  public TextBoxActivity activity;

  public MyEditText(Context context) {
    super(context);
  }

  public MyEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  public void logEditEvent() {
    SessionLogger.logEvent("e", "");
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // onKeyPreIme runs before the keyboard consumes the key, so back ends editing even while the
      // keyboard is open.
      activity.returnResult();
		}
		return super.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    SessionLogger.logEvent("s", "" + selStart + "\u001f" + selEnd);
    super.onSelectionChanged(selStart, selEnd);
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    // Only the inserted span is logged. Example: typing "a" at offset 5 gives start 5,
    // lengthBefore 0, lengthAfter 1, and logs "a", 5 and 0 joined by separators.
    SessionLogger.logEvent("c", StringUtil.escapeUnicode(text.subSequence(start, start + lengthAfter).toString()) + "\u001f" + start + "\u001f" + lengthBefore);
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }

}
