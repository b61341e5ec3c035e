package cn.net.calladex.bean;

/**
 * 文本水印
 */
public class TextWatermark {
	/** 水印文字 */
	private String text = "CONFIDENTIAL";
	/** 字号 */
	private int size = 36;
	/** 旋转角度 */
	private float rotation = 45;
	/** 样式：0 单个，1 平铺，2 居中平铺 */
	private int style = 0;
	/** 颜色 {r,g,b} */
	private int[] color = { 192, 192, 192 };
	/** 位置 {x,y} */
	private int[] position = { 100, 300 };
	/** 间距 {x,y} */
	private int[] space = { 50, 50 };

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Returns the array itself, not a copy; each instance gets its own default arrays from the
	 * field initialisers.
	 */
	public int[] getColor() {
		return color;
	}

	/**
	 * The array is stored as given, so the caller and this object share it.
	 */
	public void setColor(int[] color) {
		this.color = color;
	}

	/**
	 * Returns the array itself, not a copy.
	 */
	public int[] getPosition() {
		return position;
	}

	public void setPosition(int[] position) {
		this.position = position;
	}

	public int[] getSpace() {
		return space;
	}

	public void setSpace(int[] space) {
		this.space = space;
	}
}
