/*
 * Builds the two arrangements of an ad's views for a dialog-style presentation, each call creating
 * a fresh LinearLayout tree from one Views bundle. createStackedLayout puts everything in one
 * centered column, while createSideLayout puts the icon column beside the text column, with the
 * logo and disclaimer below. Android's addView throws for a child that already has a parent, so a
 * bundle can sit in only one of these trees at a time. Spacing is given in dp and converted
 * through DisplayUtil.dpToPxRounded.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.support.DisplayUtil;

public class DialogLayoutFactory implements LayoutFactory {
	/**
	 * Always false for this dialog form; SplitLayoutFactory answers true.
	 */
	@Override
	public final boolean usesFullWidth() {
		return false;
	}

	/**
	 * Stacks the views top to bottom: close button, logo, title, description, icon, subtitle,
	 * footer, badge, action button, disclaimer, inside an 8dp inner padding on all sides.
	 */
	@Override
	public final ViewGroup createStackedLayout(Context context, Views views) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8),
				DisplayUtil.dpToPxRounded(8));
		{
			// Button
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// The child's own gravity overrides the container's CENTER_HORIZONTAL, so only the
			// close button sits at the right edge.
			params.gravity = Gravity.RIGHT;
			layout.addView(views.closeButton, params);
		}
		{
			// Logo
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = DisplayUtil.dpToPxRounded(26);
			layout.addView(views.logo, params);
		}
		{
			// Title & description
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// The title spans the full width minus 16dp on each side; because it fills that
				// width, the container's centering cannot move it, which is why its text gravity
				// is set just below.
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), 0);
				layout.addView(views.title, params);
				views.title.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// Same side margins as the title, plus 16dp below to separate the text block from
				// the icon.
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), DisplayUtil
						.dpToPxRounded(16));
				layout.addView(views.description, params);
				views.description.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
		{
			// Icon
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(DisplayUtil.dpToPxRounded(112), DisplayUtil.dpToPxRounded(112));
			// The icon box is fixed at 112dp square by the params above; this margin leaves 16dp
			// before the subtitle.
			params.bottomMargin = DisplayUtil.dpToPxRounded(16);
			layout.addView(views.icon, params);
		}
		{
			// Subtitle(s) & action button
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), 0);
				layout.addView(views.subtitle, params);
				views.subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), DisplayUtil
						.dpToPxRounded(8));
				layout.addView(views.footer, params);
				views.footer.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// In this form the badge sits below the footer, centered by the container gravity,
				// with 16dp before the action button.
				params.bottomMargin = DisplayUtil.dpToPxRounded(16);
				layout.addView(views.badge, params);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.addView(views.actionButton, params);
			}
		}
		{
			// Disclaimer
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// The disclaimer comes last, 16dp below the action button, and its text is centered
			// like the other full-width text views.
			params.topMargin = DisplayUtil.dpToPxRounded(16);
			layout.addView(views.disclaimer, params);
			views.disclaimer.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		return layout;
	}

	/**
	 * Builds a horizontal row with the icon and badge on the left and a text column on the right,
	 * then the logo and disclaimer below. No text gravity is set here, so the text views keep
	 * whatever gravity they already carry.
	 */
	@Override
	public final ViewGroup createSideLayout(Context context, Views views) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8),
				DisplayUtil.dpToPxRounded(8));
		{
			// Center part
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout midLayout = new LinearLayout(context);
			midLayout.setOrientation(LinearLayout.HORIZONTAL);
			{
				// Icon + badge
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				LinearLayout iconLayout = new LinearLayout(context);
				iconLayout.setOrientation(LinearLayout.VERTICAL);
				{
					// Icon
					LinearLayout.LayoutParams iconParams =
							new LinearLayout.LayoutParams(DisplayUtil.dpToPxRounded(112), DisplayUtil.dpToPxRounded(112));
					iconParams.bottomMargin = DisplayUtil.dpToPxRounded(8);
					iconLayout.addView(views.icon, iconParams);
				}
				{
					// Badge
					LinearLayout.LayoutParams badgeParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// Centers the badge under the 112dp icon; the icon column is only as wide as
					// its widest child.
					badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
					iconLayout.addView(views.badge, badgeParams);
				}
				midLayout.addView(iconLayout, layoutParams);
			}
			{
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// MATCH_PARENT inside the horizontal row takes the width left over after the
				// wrap-content icon column, and the 16dp margin separates the text from the icon.
				layoutParams.leftMargin = DisplayUtil.dpToPxRounded(16);
				LinearLayout footerLayout = new LinearLayout(context);
				footerLayout.setOrientation(LinearLayout.VERTICAL);
				{
					LinearLayout.LayoutParams footerParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout titleLayout = new LinearLayout(context);
					titleLayout.setOrientation(LinearLayout.HORIZONTAL);
					{
						// Title
						LinearLayout.LayoutParams titleParams =
								new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
						// Width 0 with weight 1 gives the title all the row width the close button
						// does not take, so the button stays at the right end however long the
						// title is.
						titleParams.weight = 1;
						titleLayout.addView(views.title, titleParams);
						// The title shows beside the close button, as in the other layouts.
						views.title.setVisibility(View.VISIBLE);
					}
					{
						// Button
						LinearLayout.LayoutParams closeButtonParams =
								new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
						titleLayout.addView(views.closeButton, closeButtonParams);
					}
					footerLayout.addView(titleLayout, footerParams);
				}
				{
					LinearLayout.LayoutParams textParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// Leaves 16dp between the description and the subtitle; the footer below gets
					// the same gap before the action button.
					textParams.bottomMargin = DisplayUtil.dpToPxRounded(16);
					footerLayout.addView(views.description, textParams);
				}
				{
					LinearLayout.LayoutParams textParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					footerLayout.addView(views.subtitle, textParams);
				}
				{
					LinearLayout.LayoutParams textParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					textParams.bottomMargin = DisplayUtil.dpToPxRounded(16);
					footerLayout.addView(views.footer, textParams);
				}
				{
					LinearLayout.LayoutParams footerParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					footerLayout.addView(views.actionButton, footerParams);
				}
				midLayout.addView(footerLayout, layoutParams);
			}
			layout.addView(midLayout, params);
		}

		{
			// Logo
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = DisplayUtil.dpToPxRounded(26);
			// The outer layout here sets no container gravity, so the logo centers itself through
			// its own params.
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(views.logo, params);
		}

		{
			// Disclaimer
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only 8dp above the disclaimer here, against 16dp in the stacked form.
			params.topMargin = DisplayUtil.dpToPxRounded(8);
			layout.addView(views.disclaimer, params);
		}

		return layout;
	}
}
