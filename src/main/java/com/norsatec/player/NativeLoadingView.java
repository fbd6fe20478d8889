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
    public static final int defaultGravity = 0;
    public final TextView textView;
    public final TextView titleView;

    /**
     * sharedSpace picks the compact layout: a 48 dp icon with a 12 dp gap instead of 64 and 16, a
     * translucent background, and "Buffering..." as the first status.
     */
    public NativeLoadingView(Context context, NativeThemeBindings theme, boolean sharedSpace) {
        super(context);
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextSize(18.0f);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(defaultGravity | Gravity.CENTER);
        // The children stay out of accessibility. The frame speaks for them through the content
        // description that updateStatus builds.
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.textView = textView;
        TextView textView2 = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = dpToPx(8);
        textView2.setLayoutParams(layoutParams);
        textView2.setTextSize(16.0f);
        textView2.setMaxLines(2);
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        textView2.setGravity(defaultGravity | Gravity.CENTER);
        textView2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The title starts GONE, so an empty title takes no space before updateStatus runs.
        textView2.setVisibility(View.GONE);
        this.titleView = textView2;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // This is a polite live region, so each new content description is announced without
        // interrupting current speech.
        setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // bind applies the current theme at once and again on every applyTheme.
        theme.bind(this, "background", new LoadingBackgroundBinding(sharedSpace));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, defaultGravity | Gravity.CENTER));
        // This hides the column and all its descendants from accessibility, so nothing is
        // read twice alongside the frame's description.
        linearLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(dpToPx(sharedSpace ? 48 : 64), dpToPx(sharedSpace ? 48 : 64));
        layoutParams2.bottomMargin = dpToPx(sharedSpace ? 12 : 16);
        imageView.setLayoutParams(layoutParams2);
        imageView.setImageResource(R.drawable.ic_app);
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // The drawable is mutated so the icon tint does not change drawable state shared with
            // other users of ic_app.
            drawable.mutate();
        }
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        theme.bind(imageView, "icon", LoadingIconBinding.INSTANCE);
        linearLayout.addView(imageView);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setGravity(defaultGravity | Gravity.CENTER_VERTICAL);
        ProgressBar progressBar = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        layoutParams3.rightMargin = dpToPx(8);
        progressBar.setLayoutParams(layoutParams3);
        progressBar.setIndeterminate(true);
        progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        theme.bind(progressBar, "spinner", LoadingSpinnerBinding.INSTANCE);
        linearLayout2.addView(progressBar);
        theme.bind(textView, "text", LoadingStatusBinding.INSTANCE);
        linearLayout2.addView(textView);
        linearLayout.addView(linearLayout2);
        theme.bind(textView2, "title", LoadingTitleBinding.INSTANCE);
        linearLayout.addView(textView2);
        addView(linearLayout);
        // This runs last, so the text, title visibility and description start out consistent with
        // each other.
        updateStatus(sharedSpace ? "Buffering..." : "Loading stream...", "");
    }

    /**
     * The result truncates toward zero: 20 dp at density 1.33 gives 26 px, not 27.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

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
        // If the padding exceeds the measured width, the value clamps to 0 instead of going
        // negative.
        int availableWidth = Math.max(0, (View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight());
        // The status line shares its row with the spinner, so it leaves room for it.
        int min = Math.min(dpToPx(480), Math.max(0, availableWidth - dpToPx(28)));
        // 28 dp is the 20 dp spinner plus its 8 dp margin. At 1000 px wide, density 2 and 48 px
        // padding per side: 904 - 56 = 848 px, which is under the 960 px cap.
        this.textView.setMaxWidth(min);
        this.titleView.setMaxWidth(Math.min(dpToPx(480), availableWidth));
        // With less than 200 dp of height, the title drops to a single line.
        this.titleView.setMaxLines(View.MeasureSpec.getSize(heightMeasureSpec) < dpToPx(200) ? 1 : 2);
        // The limits are set before the super call so that this measure pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
