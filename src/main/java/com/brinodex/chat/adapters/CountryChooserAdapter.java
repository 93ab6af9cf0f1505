/*
 * Supplies the rows of the country list, where each position is an index into CountriesUtil and
 * getView shows that country's flag, name and area code. Row views are recycled through a
 * ViewHolder stored as the view tag, so findViewById runs only when a row is first inflated.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.modal.CountryInfo;
import com.brinodex.chat.util.CountriesUtil;

public class CountryChooserAdapter extends BaseAdapter {
    /**
     * Caches the three child views of one row; it is created once per inflated row and found again
     * through the row's tag.
     */
    public static class ViewHolder {
        private ImageView flag;
        private TextView areaCode;
        private TextView countryName;
    }

    @Override
    public int getCount() {
        return CountriesUtil.getCountryCount();
    }

    @Override
    public Object getItem(int i) {
        return CountriesUtil.getCountryInfo(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, matching the index passed to
        // CountriesUtil.getCountryInfo.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)
                    viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_dialog_country, viewGroup, false);

            holder = new ViewHolder();

            holder.flag = (ImageView) view.findViewById(R.id.img_flag);
            holder.areaCode = (TextView) view.findViewById(R.id.txt_areaCode);
            holder.countryName = (TextView) view.findViewById(R.id.txt_countryName);

            view.setTag(holder);
        }
        else {
            // A recycled row already carries the holder that was set when it was inflated.
            holder = (ViewHolder) view.getTag();
        }
        CountryInfo countryObj = (CountryInfo) getItem(i);
        holder.countryName.setText(countryObj.getCountryName());
        // The plus sign is added here, so an area code of "44" shows as "+44". An empty code
        // blanks the text so a recycled row does not keep the previous country's code.
        if (!TextUtils.isEmpty(countryObj.getAreaCode())) {
            holder.areaCode.setText("+" + countryObj.getAreaCode());
        }
        else {
            holder.areaCode.setText("");
        }
        holder.flag.setImageResource(countryObj.getDrawableId());
        return view;
    }
}
