/*
 * Lists the offices known to LocaleSettings, each with its name and a flag image. Tapping one
 * stores it as the current office, starts the MobiAudit activity and closes this screen.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.LocaleSettings;

import java.util.ArrayList;

public class OfficeChooser extends BaseActivity {


    private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.offices_layout);


	    getActionBarCompat().setTitle(getString(R.string.app_name));
	    getActionBarCompat().setSubtitle(getLocalizedString("R.string.title_office_chooser"));

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken from the adapter by position, so it is the same office shown
				// in that row.
				Office office = (Office) listView.getAdapter().getItem(position);
				LocaleSettings localeSettings = LocaleSettings.getInstance();
				localeSettings.setOffice(office);
				
				Intent intent=new Intent(OfficeChooser.this, MobiAudit.class);
				startActivityForResult(intent, 8668);
				
				finish();
			}
		});
		listView.setDividerHeight(0);

		final ArrayList<Office> offices = LocaleSettings.getInstance().getOffices();
		
		// the onyou build hides the TW office
		if("iFieldBaidu".equals("onyou")){
			for (Office office : offices) {
				if ("TW".equals(office.getCountryCode())) {
					offices.remove(office);
					break;
				}
			}
		}


		// R.id.name2 is passed as the adapter's text view, so the base getView also writes each
		// office's toString() into it.
		listView.setAdapter(new ArrayAdapter<Office>(this, R.layout.office_list_item, R.id.name2, offices)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are recycled: a new row is inflated only when none is passed in.
				if(convertView == null)
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.office_list_item, parent, false);
				TextView textView = (TextView) convertView.findViewById(R.id.name);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
				
				Office office=getItem(position);
				
				textView.setText(office.getName());
				// The flag drawable is looked up by name, as flag_ followed by the office image
				// value; getIdentifier gives 0 when no such drawable exists.
				imageView.setImageResource(getContext().getResources().getIdentifier("flag_"+office.getImage(), "drawable", getPackageName()));

				// convertView is never null here, so the base getView reuses this filled row and
				// only sets R.id.name2 before returning it.
				return super.getView(position, convertView, parent);
			}
		});
	}
}
