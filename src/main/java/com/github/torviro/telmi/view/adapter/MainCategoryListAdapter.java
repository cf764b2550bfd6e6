/*
 * Lists categories in a RecyclerView with a picture and a formatted name. A tap replaces the
 * activity's fragment container with a MainCategoryFragment for that category. The new fragment is
 * tagged with its class name and pushed onto the back stack. MainActivity relies on both to detect
 * the category screen, restore it and pop back to the list.
 */
package com.github.torviro.telmi.view.adapter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Category;
import com.github.torviro.telmi.util.Utils;
import com.github.torviro.telmi.view.fragment.MainCategoryFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainCategoryListAdapter extends RecyclerView.Adapter<MainCategoryListAdapter.ViewHolder> {
    /**
     * Argument key under which the chosen category's id reaches MainCategoryFragment.
     */
    public static final String CATEGORY_ID_KEY = "CATEGORY_ID_KEY";

    private List<Category> categories;
    /**
     * Used for its fragment manager, so its layout must contain fragmentContainer.
     */
    private Activity activity;

    public MainCategoryListAdapter(Activity activity, List<Category> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_main_category_list_element, parent, false);
        return new ViewHolder(relativeLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Category category = categories.get(position);
        // Category pictures load at 250 by 250, center-cropped, with icon_48 as the placeholder.
        Picasso.get().load(category.getPicturePath()).resize(250, 250).centerCrop().placeholder(R.drawable.icon_48).into(holder.categoryPictureImageView);
        holder.categoryNameTextView.setText(Utils.withUpperFirstLetter(category.getName()));
        // The listener captures the category bound now, so a recycled row opens the category
        // currently at its position.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCategoryFragment(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Builds the fragment with the category id as its argument, then swaps it into the container
     * with a fade transition.
     */
    private void goToCategoryFragment(Category category) {
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY_ID_KEY, category.getId());
        MainCategoryFragment mainCategoryFragment = new MainCategoryFragment();
        mainCategoryFragment.setArguments(bundle);
        // The tag is the fragment's class name, which equals MainActivity's CATEGORY_FRAGMENT, and
        // addToBackStack(null) lets back return to the list. Without either, MainActivity's back
        // handling and state restore would no longer find this screen.
        activity.getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, mainCategoryFragment, mainCategoryFragment.getClass().getName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();

    }

    /**
     * Caches the row root for the click listener, along with the picture and name views.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;
        private ImageView categoryPictureImageView;
        private TextView categoryNameTextView;

        public ViewHolder(RelativeLayout relativeLayout) {
            super(relativeLayout);
            this.relativeLayout = relativeLayout;
            categoryPictureImageView = relativeLayout.findViewById(R.id.categoryPicture);
            categoryNameTextView = relativeLayout.findViewById(R.id.categoryName);
        }
    }
}
