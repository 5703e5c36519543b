package com.obtatec.navil.ui.framework;

/**
 * 装饰器
 * 
 */
public interface SViewDecor
{
	/**
	 * 自定义绘制逻辑
	 * @param c 画布
	 */
	public abstract void draw(LCanvas c);
	
	/**
	 * 设置view的尺寸
	 * @param w
	 * @param h
	 */
	public abstract void setSize(int w, int h);

}
