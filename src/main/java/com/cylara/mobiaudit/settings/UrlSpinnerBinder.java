/*
 * Sets up the profile URL input in one of two modes. When UrlListManager's list is enabled, the
 * text box is hidden and a spinner offers the listed URLs behind a localized prompt entry at index
 * 0. Choosing an entry copies its URL into the hidden text box, so code reading the box sees the
 * choice. Otherwise the spinner is hidden, and the text box gets a fixed URL, is disabled and is
 * greyed out along with its icon.
 */
package com.cylara.mobiaudit.settings;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.UrlListManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

import java.util.ArrayList;

public class UrlSpinnerBinder {

  private String localize(String key) {
    return LocalizationManager.getInstance().getString(key);
  }

  public void bindUrlSpinner(View rootView, Fragment fragment, String url) {
    UrlListManager urlListManager = UrlListManager.getInstance();
    final Spinner urlSpinner = (Spinner) rootView.findViewById(R.id.urlList);
    final EditText urlTextBox = (EditText) rootView.findViewById(R.id.profileURL);
    if (urlListManager.isListEnabled()) {
      urlSpinner.setVisibility(View.VISIBLE);
      urlTextBox.setVisibility(View.GONE);
      ArrayList<URLListItem> spinnerList;
      // The list is copied so that inserting the prompt does not change the manager's list.
      spinnerList = new ArrayList<URLListItem>(urlListManager.getUrls());
      // Only the name is set on the prompt, which sits at index 0 ahead of every real URL.
      URLListItem prompt = new URLListItem();
      prompt.setName(localize("R.string.label_select_url"));
      spinnerList.add(0, prompt);
      ArrayAdapter<URLListItem> adapter = new ArrayAdapter<URLListItem>(fragment.getActivity(), R.layout.url_list_item, R.id.name2, spinnerList) {
        @Override
        public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
          return getView(position, convertView, parent);
        }

        // The item name is written into R.id.name here; ArrayAdapter's own getView then binds the
        // item's text into R.id.name2. The dropdown reuses this same view.
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
          if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.url_list_item, parent, false);
          }
          TextView text = (TextView) convertView.findViewById(R.id.name);
          text.setText(getItem(position).getName());
          return super.getView(position, convertView, parent);
        }
      };
      urlSpinner.setAdapter(adapter);
      if (url != null) {
        // Example: if the third listed URL matches, it sits at index 3 after the prompt and is
        // selected. If nothing matches, selectPos stays 0 and the spinner stays on the prompt.
        int selectPos = 0;
        for (int i = 0; i < spinnerList.size(); i++) {
          URLListItem item = spinnerList.get(i);
          if (item.getUrl() != null && item.getUrl().equals(url)) {
            selectPos = i;
            break;
          }
        }
        if (selectPos != 0) {
          urlSpinner.setSelection(selectPos);
        }
      }
      urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          URLListItem selectedItem = (URLListItem) parent.getAdapter().getItem(pos);
          // The hidden text box acts as the value holder for the chosen URL.
          urlTextBox.setText(selectedItem.getUrl());
          urlTextBox.setVisibility(View.GONE);
        }

        public void onNothingSelected(AdapterView<?> parent) {
          urlTextBox.setText("");
        }
      });
    } else {
      urlSpinner.setVisibility(View.GONE);
      String fixedUrl = "https://portal.example";
      if (!"".equals(fixedUrl)) {
        urlTextBox.setEnabled(false);
        urlTextBox.setText(fixedUrl);
        urlTextBox.setTextColor(0xffb2b2b2);
        // The icon is found through the text box's grandparent, so this depends on the box being
        // nested two levels inside the group that holds profile_url_icon.
        ViewGroup relativeLayout = (ViewGroup) urlTextBox.getParent().getParent();
        final ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.profile_url_icon);
        imageView.setColorFilter(0xffb2b2b2);
      }
    }
  }

}
