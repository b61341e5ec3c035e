package cn.net.calladex.bean;

/**
 * 图片水印
 */
public class ImgWatermark {
	/** 水印图片路径 */
	private String image;
	/** 旋转角度 */
	private float rotation = 0;
	/** 样式：0 单个，1 平铺，2 居中平铺 */
	private int style = 0;
	/** 位置 {x,y} */
	private int[] position = { 100, 300 };
	/** 间距 {x,y} */
	private int[] space = { 50, 50 };

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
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
	 * Returns the array itself, not a copy; changes made through it change this watermark.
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

	/**
	 * The array is stored as given, so the caller and this object share it.
	 */
	public void setSpace(int[] space) {
		this.space = space;
	}
}
