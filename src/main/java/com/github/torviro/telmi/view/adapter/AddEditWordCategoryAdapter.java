/*
 * Adapts a Category array for a spinner. The closed spinner shows each category's name in a custom
 * row, and the open list uses the platform's simple dropdown item.
 */
package com.github.torviro.telmi.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Category;

public class AddEditWordCategoryAdapter extends ArrayAdapter<Category> {

    public AddEditWordCategoryAdapter(Context context, int resource, Category[] categories) {
        super(context, resource, categories);
        // Dropdown rows use the platform layout, where ArrayAdapter fills the text from each
        // item's toString rather than getName.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = getItem(position);
        // A recycled row is reused, and a new one is inflated only when convertView is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_add_edit_word_category_element,
                    parent, false);
        }
        TextView categoryNameTextView = convertView.findViewById(R.id.categoryName);
        categoryNameTextView.setText(category.getName());
        return convertView;
    }
}
