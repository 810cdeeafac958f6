/*
 * Wraps caller-supplied content in a dialog layout that can show a progress bar in place of the
 * content and take a fixed width. Builder gathers options and build passes them to setters before
 * onCreate runs, which only store the values because views do not exist yet. onCreate inflates the
 * layout, finds the views, sets initialized and then applies the stored content, width and loading
 * state. After that, each setter updates the views immediately.
 */
package mobi.almerex.driver.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import mobi.almerex.driver.R;

public class BoDDialog extends Dialog {

    private static final String TAG = "BoDDialog";

    public static class Builder {

        private Context context;
        private View content;
        private boolean cancelOnTouchOutside = true;
        private boolean cancelable = true;
        private Integer width;
        private boolean loading;

        public Builder(Context context, View content) {
            this.context = context;
            this.content = content;
        }

        public Builder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setLoading(boolean loading) {
            this.loading = loading;
            return this;
        }

        /**
         * The setters run here before onCreate, so they only record values that initialize applies
         * later.
         */
        public BoDDialog build() {
            BoDDialog dialog = new BoDDialog(context, content);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            dialog.setCancelable(cancelable);
            // A width never set on the builder stays null and leaves the layout's own width in
            // place.
            dialog.setWidth(width);
            dialog.setLoading(loading);
            return dialog;
        }
    }

    private LinearLayout globalWrapperView;
    private LinearLayout contentView;
    private ProgressBar progressBarView;
    // Not used right now
    private LinearLayout contentWrapperView;
    private Integer width;
    private boolean loading = false;
    public Integer getWidth() { return width; }

    private View content;
    public View getContent() { return content; }

    // Determines if views can be modified or not before onCreate has been called (and BoDDialog has been fully initialized)
    private boolean initialized;

    public BoDDialog(Context context, View content) {
        super(context);
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the window rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bod_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Content is checked only here, after the layout is set, so a null content fails when the
        // dialog is first shown, not when it is built.
        if (content == null) {
            throw new RuntimeException("Invalid dialog setup. Content cannot be null.");
        }

        contentWrapperView = findViewById(R.id.content_wrapper);
        contentView = findViewById(R.id.content);
        globalWrapperView = findViewById(R.id.wrapper);
        progressBarView = findViewById(R.id.progress_bar);

        initialized = true;
        initialize();
    }

    private void initialize() {
        setContent(content);
        applyWidth();
        applyLoading();
    }

    private void applyLoading() {
        // Loading and content are exclusive: loading true shows only the progress bar, and false
        // shows only the content.
        progressBarView.setVisibility(loading ? View.VISIBLE : View.GONE);
        contentView.setVisibility(loading ? View.GONE: View.VISIBLE);
    }

    private void applyWidth() {
        if (width != null) {
            ViewGroup.LayoutParams params = globalWrapperView.getLayoutParams();
            // The value is assigned as a layout width in pixels, so constants such as MATCH_PARENT
            // also work.
            params.width = width;
            globalWrapperView.setLayoutParams(params);
        }
    }

    private void applyContent() {
        // Clearing first makes setContent replace the previous view instead of stacking a second
        // one.
        contentView.removeAllViews();
        contentView.addView(content);
    }

    public void setWidth(Integer width) {
        this.width = width;
        if (!initialized) return;
        applyWidth();
    }

    public void setContent(View content) {
        this.content = content;
        if (!initialized) return;
        applyContent();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!initialized) return;
        applyLoading();
    }
}
