/*
 * Maps an effect-style index to a new Effecter: 0 gives the classic slide, 1 to 5 give
 * EffecterLandalia with a fixed argument each, 6 gives the random picker, and any other index
 * falls back to the classic slide.
 */
package com.obtatec.navil.ui.workspace;

import com.landalia.launcher.effect.EffecterLandalia;

public class EffecterFactory {
	private static final String TAG = "EffecterFactory";
	private static final int EffectStyle_Classic = 0;
	private static final int EffectStyle_Fadein = 1;
	private static final int EffectStyle_Wave = 2;
	private static final int EffectStyle_Cylinder = 3;
	private static final int EffectStyle_Shutter = 4;
	private static final int EffectStyle_Cross_Flip = 5;
	private static final int EffectStyle_Random = 6;
	
	
	/**
	 * A new instance is built on every call, and every path assigns one, so the result is never
	 * null.
	 */
	public static Effecter creator(int index) {
		Effecter effecter = null;
		switch (index) {
			case EffectStyle_Classic:
				effecter = new EffecterClassicSimple();
				break;
			case EffectStyle_Fadein:
				effecter = new EffecterLandalia(21);
				break;
			case EffectStyle_Wave:
				effecter = new EffecterLandalia(18);
				break;
			case EffectStyle_Cylinder:
				effecter = new EffecterLandalia(9);
				break;
			case EffectStyle_Shutter:
				effecter = new EffecterLandalia(4);
				break;
			case EffectStyle_Cross_Flip:
				effecter = new EffecterLandalia(6);
				break;
			case EffectStyle_Random:
				// EffecterRandom calls back into this factory to build the effect it wraps.
				effecter = new EffecterRandom();
				break;
			default:
				effecter = new EffecterClassicSimple();
				break;
		}

		return effecter;
	}
}
