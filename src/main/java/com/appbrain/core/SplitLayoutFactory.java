/*
 * Builds full-width arrangements of an ad's views, each call creating a fresh LinearLayout tree
 * from one Views bundle. Both forms start with a row from createButtonRow, with the badge at the
 * left and the close button at the right, followed by the logo, title and description. The stacked
 * form continues in one column, while the side form puts the icon and the remaining text side by
 * side. Android's addView throws for a child that already has a parent, so a bundle can be in only
 * one such tree at a time.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.support.DisplayUtil;

public class SplitLayoutFactory implements LayoutFactory {
	/**
	 * Always true here; DialogLayoutFactory answers false.
	 */
	@Override
	public final boolean usesFullWidth() {
		return true;
	}

	@Override
	public final ViewGroup createStackedLayout(Context context, Views views) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Only vertical padding, so full-width children reach the edges; the button row and
		// disclaimer add their own 8dp side margins instead.
		layout.setPadding(0, DisplayUtil.dpToPxRounded(8), 0, DisplayUtil.dpToPxRounded(8));
		{
			// Button row
			LinearLayout.LayoutParams buttonLayoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// 8dp on each side keeps the badge and close button off the edges, and 16dp separates
			// the row from the logo.
			buttonLayoutParams.setMargins(DisplayUtil.dpToPxRounded(8), 0, DisplayUtil.dpToPxRounded(8),
					DisplayUtil.dpToPxRounded(16));
			layout.addView(createButtonRow(context, views), buttonLayoutParams);
		}
		{
			// Logo
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Leaves a 42dp gap below the logo, wider than the 26dp used in the side form.
			params.bottomMargin = DisplayUtil.dpToPxRounded(42);
			layout.addView(views.logo, params);
		}
		{
			// Title & description
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), 0);
				layout.addView(views.title, params);
				// The title fills its width, so container centering cannot move it; its own text
				// gravity centers the text instead.
				views.title.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), DisplayUtil
						.dpToPxRounded(16));
				layout.addView(views.description, params);
				views.description.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
		{
			// Icon
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// The icon spans the full width at its natural height, unlike the fixed 112dp square
			// in the dialog form.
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
						.dpToPxRounded(16));
				layout.addView(views.footer, params);
				views.footer.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				// The action button keeps its natural size and is centered by the container
				// gravity; the badge is absent here since it already sits in the button row.
				layout.addView(views.actionButton, params);
			}
		}
		{
			// Disclaimer
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			// Places 16dp above the disclaimer, with the same 8dp side inset as the button row.
			params.setMargins(DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(16), DisplayUtil
					.dpToPxRounded(8), 0);
			layout.addView(views.disclaimer, params);
			views.disclaimer.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		return layout;
	}

	/**
	 * Uses 8dp padding on all sides, so the button row needs no extra margins. The outer layout
	 * sets no gravity, so the logo is centered through its own params.
	 */
	@Override
	public final ViewGroup createSideLayout(Context context, Views views) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8), DisplayUtil.dpToPxRounded(8),
				DisplayUtil.dpToPxRounded(8));
		{
			// Button row
			LinearLayout.LayoutParams buttonLayoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.addView(createButtonRow(context, views), buttonLayoutParams);
		}
		{
			// Logo
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = DisplayUtil.dpToPxRounded(26);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(views.logo, params);
		}
		{
			// Title & description
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), 0);
				layout.addView(views.title, params);
				views.title.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			{
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(DisplayUtil.dpToPxRounded(16), 0, DisplayUtil.dpToPxRounded(16), DisplayUtil
						.dpToPxRounded(16));
				layout.addView(views.description, params);
				views.description.setGravity(Gravity.CENTER_HORIZONTAL);
			}
		}
		{
			// Content row
			LinearLayout.LayoutParams contentLayoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
			{
				// Image
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(0, 0);
				// The icon and the text column each get width 0 and weight 1, so they split the
				// row's width equally after the text's 8dp left margin.
				layoutParams.weight = 1;
				contentLayout.addView(views.icon, layoutParams);
			}
			{
				// Text
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.leftMargin = DisplayUtil.dpToPxRounded(8);
				layoutParams.weight = 1;
				LinearLayout textLayout = new LinearLayout(context);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				{
					LinearLayout.LayoutParams childParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// No gravity is set on the subtitle or footer here, so they keep whatever
					// gravity they already carry.
					textLayout.addView(views.subtitle, childParams);
				}
				{
					LinearLayout.LayoutParams childParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					textLayout.addView(views.footer, childParams);
				}
				{
					LinearLayout.LayoutParams childParams =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
					// Leaves 16dp between the action button and the footer text above it.
					childParams.topMargin = DisplayUtil.dpToPxRounded(16);
					textLayout.addView(views.actionButton, childParams);
				}
				contentLayout.addView(textLayout, layoutParams);
			}
			layout.addView(contentLayout, contentLayoutParams);
		}
		{
			// Disclaimer
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = DisplayUtil.dpToPxRounded(8);
			layout.addView(views.disclaimer, params);
			// Centered like the title and description near the top.
			views.disclaimer.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		return layout;
	}

	/**
	 * Creates a new row on each call, with the badge on the left, a weighted empty spacer in the
	 * middle, and the close button on the right.
	 */
	private static ViewGroup createButtonRow(Context context, Views views) {
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		{
			LinearLayout.LayoutParams buttonLayoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonLayout.addView(views.badge, buttonLayoutParams);
		}
		{
			LinearLayout.LayoutParams paddingLayoutParams = new LinearLayout.LayoutParams(0, 0);
			// Width 0 with weight 1 lets the spacer take all free width, pushing the close button
			// to the far edge however wide the badge is.
			paddingLayoutParams.weight = 1;
			View padding = new View(context);
			buttonLayout.addView(padding, paddingLayoutParams);
		}
		{
			LinearLayout.LayoutParams buttonLayoutParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
			buttonLayout.addView(views.closeButton, buttonLayoutParams);
		}
		return buttonLayout;
	}
}
