package com.landalia.launcher.effect;

/**
 * Runs one frame of the effect chosen by an EffecterLandalia.LANDALIA_EFFECT_* number on the two
 * pages of a scroll. Types without an effect class of their own fall back to a plain slide.
 */
public class APageEase
{
	/**
	 * True while scrolling toward the next page (finger moving right to left).
	 */
	private static boolean sScrollRightToLeft = true;
	
	public static void setScrolldirection(boolean isRightToLeft)
	{
		sScrollRightToLeft = isRightToLeft;
	}
	
	/**
	 * degree runs from 0 (cur_view in place) to -1 (next_view in place). The page width comes from
	 * cur_view, or from next_view when cur_view has no page.
	 */
	public static void updateEffect(ViewGroup3D cur_view, ViewGroup3D next_view, float degree, float yScale, int type)
	{
		float this_width = cur_view.getWidth();
		if (this_width == 0) this_width = next_view.getWidth();
		
		switch (type)
		{
			case EffecterLandalia.LANDALIA_EFFECT_BLIND:
				Blind.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_FAN:
				Fan.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_BIGFAN:
				Bigfan.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_WHEEL:
				Wheel.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			// The cylinder has no class of its own; Hump lays the icons on a cylinder.
			case EffecterLandalia.LANDALIA_EFFECT_CYLINDER:
			case EffecterLandalia.LANDALIA_EFFECT_HUMP:
				Hump.updateEffect(cur_view, next_view, degree, yScale, this_width, sScrollRightToLeft);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_MELT:
				Melt.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_FLIP:
				Flip.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_SCROLL:
				Scroll.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_ROTATE:
				Rotate.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			// The wave has no class of its own; Roll turns the icons over column after column.
			case EffecterLandalia.LANDALIA_EFFECT_WAVE:
			case EffecterLandalia.LANDALIA_EFFECT_ROLL:
				Roll.updateEffect(cur_view, next_view, degree, yScale, this_width, sScrollRightToLeft);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_PRESS:
				Press.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_INBOX:
				Inbox.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_FADEIN:
				FadeIn.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_OUTBOX:
				Outbox.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_GS3:
				GS3.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_ELECTRIC_FAN:
				ElectricFan.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_WINDOW:
				Window.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			case EffecterLandalia.LANDALIA_EFFECT_WIND:
				Wind.updateEffect(cur_view, next_view, degree, yScale, this_width);
				break;
			// Elasticity outside touch-up is the plain slide, so it also serves every other type.
			case EffecterLandalia.LANDALIA_EFFECT_ELASTICITY:
			default:
				Elasticity.updateEffect(cur_view, next_view, degree, degree, yScale, this_width, false);
				break;
		}
	}
}
