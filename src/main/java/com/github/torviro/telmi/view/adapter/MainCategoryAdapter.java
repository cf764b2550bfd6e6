/*
 * Shows a category's words as picture tiles in a RecyclerView. A tap speaks the word's name, and a
 * long press opens EditWordActivity with the word's id. The stored context is used both to create
 * the Synthesizer lazily on the first bind and to start the edit activity.
 */
package com.github.torviro.telmi.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.torviro.telmi.R;
import com.github.torviro.telmi.model.Word;
import com.github.torviro.telmi.speech.Synthesizer;
import com.github.torviro.telmi.view.activity.EditWordActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainCategoryAdapter extends RecyclerView.Adapter<MainCategoryAdapter.ViewHolder> {

    /**
     * Intent extra key that holds the id of the word being edited.
     */
    public static final String EDITED_WORD_KEY = "EDITED_WORD_KEY";

    private List<Word> words;
    /**
     * Stays null until the first onBindViewHolder, and remains null if the list is empty.
     */
    private Synthesizer synthesizer;
    private Context context;

    public MainCategoryAdapter(Context context, List<Word> words) {
        this.context = context;
        this.words = words;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_main_category_element, parent, false);
        return new ViewHolder(relativeLayout);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Word word = words.get(position);
        // Pictures are resized to 720 by 720 and center-cropped, with icon_48 shown until loading
        // finishes.
        Picasso.get().load(word.getPicturePath()).resize(720, 720).centerCrop().placeholder(R.drawable.icon_48).into(holder.pictureImageView);
        // The first bind makes the one Synthesizer that every row speaks through.
        if (synthesizer == null) {
            synthesizer = new Synthesizer(context);
        }
        // Listeners are reset on every bind, so a recycled row speaks and edits the word now at
        // its position rather than the one it held before.
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synthesizer.say(word.getName());
            }
        });

        holder.relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(context, EditWordActivity.class);
                intent.putExtra(EDITED_WORD_KEY, word.getId());
                context.startActivity(intent);
                // Returning true consumes the long press, so the click listener does not also fire
                // and speak the word.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is read directly, so changes to it appear only after the adapter is notified.
        return words.size();
    }

    /**
     * Keeps the row root, which receives the listeners, and the picture view, looked up once for
     * each created row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;
        private ImageView pictureImageView;

        public ViewHolder(RelativeLayout relativeLayout) {
            super(relativeLayout);
            this.relativeLayout = relativeLayout;
            pictureImageView = relativeLayout.findViewById(R.id.picture);
        }
    }
}
