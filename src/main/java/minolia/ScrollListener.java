/*
 * Draws a divider drawable under each visible list row, inset on both sides by a fixed offset.
 */
package minolia;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.soldaro.openftpc.R;

public final class ScrollListener extends RecyclerView.ItemDecoration {

	public final Drawable divider;

	public int offset;

	public ScrollListener(@NonNull final Context context, final int dpOffset) {
		divider = ContextCompat.getDrawable(context, R.drawable.shape);
		final float density = context.getResources().getDisplayMetrics().density;
		// The offset is given in dp and rounded to pixels: 16 dp at density 2.75 gives 44.5, which
		// truncates to 44.
		offset = (int) (dpOffset * density + 0.5f);
	}

	@Override
	public void onDraw(@NonNull final Canvas c, @NonNull final RecyclerView parent) {

		final int right = parent.getWidth() - parent.getPaddingRight();
		final int left = parent.getPaddingLeft();
		final int count = parent.getChildCount();

		for (int i = 0; i < count; i++) {
			final View view = parent.getChildAt(i);

			// The divider starts right below the row, after its bottom margin, and is as tall as
			// the drawable's intrinsic height.
			final int top = ((RecyclerView.LayoutParams) view.getLayoutParams()).bottomMargin + view.getBottom();
			final int bottom = divider.getIntrinsicHeight() + top;

			divider.setBounds(left + offset, top, right - offset, bottom);
			divider.draw(c);
		}
	}
}
