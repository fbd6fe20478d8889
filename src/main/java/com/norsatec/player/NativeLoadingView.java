/*
 * Builds a full-size frame with a centered column: an app icon, a row holding an indeterminate
 * spinner and the status text, and a title line. Each colored part is registered with the theme
 * bindings under its own role, so it gets colors at once and again on each theme change.
 * updateStatus sets the texts, hides a blank title and keeps the frame's content description in
 * step, since the frame is the part exposed to accessibility and is a polite live region.
 * onMeasure caps text widths and title lines from the space offered before the normal measure.
 */
package com.norsatec.player;

import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * Loading and buffering view: a themed icon above a spinner with a status
 * line, and an optional title line that is hidden while it is blank.
 */
public final class NativeLoadingView extends FrameLayout {
    /**
     * Being zero, OR-ing it into a gravity leaves that gravity as it is, so the text views get
     * plain CENTER.
     */
    public static final int defaultGravity = 0;
    /**
     * Kept as a field so updateStatus and onMeasure can change the status line after construction.
     */
    public final TextView textView;
    public final TextView titleView;

    /**
     * sharedSpace picks the smaller icon (48dp instead of 64dp, with a 12dp rather than 16dp gap
     * below), the translucent background and the "Buffering..." text; otherwise the view starts
     * with "Loading stream...". Each theme.bind call applies its colors right away, so the view is
     * colored before it is attached.
     */
    public NativeLoadingView(Context context, NativeThemeBindings theme, boolean sharedSpace) {
        super(context);
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(18.0f);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(defaultGravity | Gravity.CENTER);
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.textView = textView;
        TextView titleView = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(8);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(16.0f);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(defaultGravity | Gravity.CENTER);
        titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The title starts GONE, so an empty title takes no space before updateStatus runs.
        titleView.setVisibility(View.GONE);
        this.titleView = titleView;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        theme.bind(this, "background", new LoadingBackgroundBinding(sharedSpace));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, defaultGravity | Gravity.CENTER));
        // This hides the column and all its descendants from accessibility, so nothing is
        // read twice alongside the frame's description.
        column.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(sharedSpace ? 48 : 64), dpToPx(sharedSpace ? 48 : 64));
        iconParams.bottomMargin = dpToPx(sharedSpace ? 12 : 16);
        imageView.setLayoutParams(iconParams);
        imageView.setImageResource(R.drawable.ic_app);
        // mutate gives this view its own drawable state, so tinting does not reach other drawables
        // loaded from the same resource; the null check covers a resource that yields no drawable.
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.mutate();
        }
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        theme.bind(imageView, "icon", LoadingIconBinding.INSTANCE);
        column.addView(imageView);
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(defaultGravity | Gravity.CENTER_VERTICAL);
        ProgressBar progressBar = new ProgressBar(context);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        spinnerParams.rightMargin = dpToPx(8);
        progressBar.setLayoutParams(spinnerParams);
        progressBar.setIndeterminate(true);
        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        theme.bind(progressBar, "spinner", LoadingSpinnerBinding.INSTANCE);
        statusRow.addView(progressBar);
        theme.bind(textView, "text", LoadingStatusBinding.INSTANCE);
        statusRow.addView(textView);
        column.addView(statusRow);
        theme.bind(titleView, "title", LoadingTitleBinding.INSTANCE);
        column.addView(titleView);
        addView(column);
        // An empty title is blank, so the title stays GONE and the content description is the
        // status text alone.
        updateStatus(sharedSpace ? "Buffering..." : "Loading stream...", "");
    }

    /**
     * Multiplies by the display density and truncates toward zero; for example 20dp at density
     * 2.625 gives 52.5, which becomes 52 pixels.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * A title of only spaces counts as blank, so "Buffering..." with "  " is read as
     * "Buffering...", while "Loading stream..." with "Movie" is read as "Loading stream... Movie".
     * Neither argument is trimmed before display.
     */
    public final void updateStatus(String status, String title) {
        this.textView.setText(status);
        this.titleView.setText(title);
        // One test decides both whether the title is shown or GONE and whether it joins
        // the description, so what is read aloud matches what is shown.
        this.titleView.setVisibility(StringsKt.isBlank(title) ? View.GONE : View.VISIBLE);
        setContentDescription(!StringsKt.isBlank(title) ? status + ' ' + title : status);
    }

    public final TextView getTextView() {
        return this.textView;
    }

    public final TextView getTitleView() {
        return this.titleView;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 28dp reserved below is the 20dp spinner plus its 8dp margin. For a 1080px spec at
        // density 3 with 24dp side padding (72px each), availableWidth is 936, the status cap
        // min(1440, 936 - 84) = 852 and the title cap min(1440, 936) = 936; the zero clamps stop a
        // narrow spec from giving a negative width.
        int availableWidth = Math.max(0, (View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight());
        // The status line shares its row with the spinner, so it leaves room for it.
        int min = Math.min(dpToPx(480), Math.max(0, availableWidth - dpToPx(28)));
        this.textView.setMaxWidth(min);
        this.titleView.setMaxWidth(Math.min(dpToPx(480), availableWidth));
        // Under 200dp of height the title gets one line instead of two; these limits are set
        // before super.onMeasure so the children measure with them.
        this.titleView.setMaxLines(View.MeasureSpec.getSize(heightMeasureSpec) < dpToPx(200) ? 1 : 2);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
