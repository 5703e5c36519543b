/*
 * Wraps an effect chosen at random and forwards every call to it. setEffectee sizes the draw from
 * the desktop_effects_entries array and builds a first effect, so it must run before the other
 * calls. Each start draws again and builds a new effect only when the index differs from the last
 * one.
 */
package com.obtatec.navil.ui.workspace;

import com.obtatec.navil.G;
import com.obtatec.navil.R;

import java.util.Random;

public class EffecterRandom extends Effecter {
	Effecter mEffecter;
	Effectee mEffectee;
	int mEffectsCount;
	int mOldIndex;

	@Override
	public void setEffectee(Effectee ee) {
		mEffectsCount = G.sRes.getStringArray(R.array.desktop_effects_entries).length;
		mOldIndex = getRandomIndex();
		mEffecter = EffecterFactory.creator(mOldIndex);
		mEffecter.setEffectee(ee);
		mEffectee = ee;
	}

	@Override
	public void start(boolean isLoop) {
		int index = getRandomIndex();
		if (mOldIndex != index) {
			mEffecter = EffecterFactory.creator(index);
			mEffecter.setEffectee(mEffectee);
			mOldIndex = index;
		}
		mEffecter.start(isLoop);
	}

	@Override
	public void end() {
		mEffecter.end();
	}

	@Override
	public void setFactor(float factor) {
		mEffecter.setFactor(factor);
	}

	@Override
	public void onPageIndexChange() {
		mEffecter.onPageIndexChange();
	}

	private int getRandomIndex() {
		// the last entry is left out of the draw
		int index = createRandom(0, mEffectsCount - 2);
		return index;
	}

	private int createRandom(int min, int max) {
		// 随机创建一个一定范围内的数字
		Random random = new Random();
		// nextInt(n) returns 0 to n-1, so adding min gives min to max inclusive; fewer than 2
		// entries makes n zero or negative and nextInt throws IllegalArgumentException.
		int nextInt = random.nextInt(max - min + 1) + min;
		return nextInt;
	}
}
