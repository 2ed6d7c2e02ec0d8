/*
 * Lists every TtfFont from TtfFont.getAll() in a vertical list. Each row shows the font's name,
 * plus a sample text drawn in that font once its typeface has loaded. Tapping a row returns the
 * font's id under "font-id" with RESULT_OK, while the up button returns RESULT_CANCELED.
 * TtfListAdapter recycles TtfView rows, rebinding each to a font and waiting for that font's load
 * callback.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.canvas.font.TtfFont;

public class TypefaceActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_typeface_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView view = (RecyclerView) findViewById(R.id.listView);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(new TtfListAdapter(this, new TtfListAdapter.OnTtfSelectedListener() {
            public void onSelected(TtfFont ttfFont) {
                Intent result = new Intent();
                result.putExtra("font-id", ttfFont.getId());
                setResult(RESULT_OK, result);
                finish();
            }
        }));
    }

    /**
     * Handles only the up button; other items return false so default handling still applies.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * One list row that acts as its own TtfFont.LoadListener, so the font it is bound to calls it
     * back with the typeface.
     */
    public static class TtfView extends LinearLayout implements TtfFont.LoadListener {

        private TtfListAdapter.OnTtfSelectedListener listener;
        private TtfFont font;
        private TextView text;
        private TextView title;

        public TtfView(Context context, TtfListAdapter.OnTtfSelectedListener listener) {
            super(context);
            setOrientation(VERTICAL);

            View.inflate(context, R.layout.widget_ttf_list_item, this);
            this.listener = listener;

            title = (TextView) findViewById(R.id.ttf_title);
            text = (TextView) findViewById(R.id.ttf_text);
            View clickZone = findViewById(R.id.click_zone);
            clickZone.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Reads the font field at click time, so a recycled row reports the font it is
                    // currently bound to.
                    TtfView.this.listener.onSelected(font);
                }
            });

        }

        /**
         * A recycled row may have been rebound to another font before an earlier load finished.
         * The identity check drops callbacks for any font but the current one.
         */
        public void onLoad(TtfFont ttfFont, Typeface typeface, boolean successful) {
            if (ttfFont == font) {
                text.setTypeface(typeface);
                text.setVisibility(VISIBLE);
            }
        }

        /**
         * The sample text stays hidden until onLoad applies the typeface, so it never shows in the
         * font of the row's previous binding.
         */
        public void setTtfFont(TtfFont font) {
            title.setText(font.getName());
            this.font = font;
            text.setVisibility(INVISIBLE);
            font.getTypeface(this);
        }
    }

    public static class TtfListAdapter extends RecyclerView.Adapter<TtfListAdapter.TtfViewHolder> {

        /**
         * The font list is taken once, when the adapter is built, so count and order stay fixed.
         */
        private TtfFont[] fonts = TtfFont.getAll();
        private Context context;
        private OnTtfSelectedListener listener;

        public TtfListAdapter(Context context, OnTtfSelectedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public int getItemCount() {
            return fonts.length;
        }

        public void onBindViewHolder(TtfViewHolder holder, int position) {
            holder.view.setTtfFont(fonts[position]);
        }

        /**
         * Every row shares the one selection listener, which the activity uses to return the
         * result.
         */
        public TtfViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TtfView ttfView = new TtfView(context, listener);
            return new TtfViewHolder(ttfView);
        }


        public static class TtfViewHolder extends RecyclerView.ViewHolder {
            TtfView view;

            TtfViewHolder(TtfView view) {
                super(view);
                this.view = view;
            }
        }

        public interface OnTtfSelectedListener {
            public void onSelected(TtfFont ttfFont);
        }
    }
}
