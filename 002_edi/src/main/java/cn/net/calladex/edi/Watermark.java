/*
 * Stamps text and image watermarks onto every page of a PDF using iText. Settings come from the
 * default TextWatermark and ImgWatermark beans, from the setters, or from an XML file parsed in
 * the constructor, which must contain a text element, an image element or both. addPdfWatermark
 * opens the source, with an optional owner password, and hands reader and stamper to addWatermark,
 * which walks the pages and draws each configured watermark under the page content. Each drawing
 * method places one copy, tiles from the page origin, or tiles a centered grid, using
 * calculateRectRotation and calculateTileArea to size the rotated footprint and the grid.
 */
package cn.net.calladex.edi;

import cn.net.calladex.bean.ImgWatermark;
import cn.net.calladex.bean.TextWatermark;
import cn.net.calladex.edi.exception.ConfigFileException;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Watermark {

	/**
	 * Tag and attribute names read from the config XML; "text" and "image" serve both as an
	 * element tag and as an attribute on that same element.
	 */
	private static final String Text = "text";
	private static final String Size = "size";
	private static final String Rotation = "rotation";
	private static final String Style = "style";
	private static final String Color = "color";
	private static final String Position = "position";
	private static final String Space = "space";
	private static final String IMAGE = "image";

	/**
	 * Attribute names on the color, position and space child elements.
	 */
	private static final String R = "r";
	private static final String G = "g";
	private static final String B = "b";
	private static final String X = "x";
	private static final String Y = "y";

	/**
	 * A null field means that kind of watermark is skipped in addWatermark(reader, stamper); the
	 * file constructor leaves a field null when its element is absent.
	 */
	private TextWatermark txtwm = null;
	private ImgWatermark imgwm = null;

	/**
	 * Both beans start with their own defaults, so watermarks are drawn only once a setter or
	 * caller supplies non-empty text or an image path.
	 */
	public Watermark() {
		txtwm = new TextWatermark();
		imgwm = new ImgWatermark();
	}

	/**
	 * Reads only the first text element and the first image element found anywhere under the root;
	 * any attribute left empty keeps the bean's default value.
	 */
	public Watermark(File configFile) throws ParserConfigurationException, SAXException, IOException, ConfigFileException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the configuration file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Parse failures surface as SAXException or IOException before either field is set.
		Document doc = builder.parse(configFile);
		doc.normalize();

		Element root = doc.getDocumentElement();

		// txtwm
		NodeList nodes = root.getElementsByTagName(Text);
		if (nodes != null && nodes.getLength() > 0) {
			Element element = (Element) nodes.item(0);

			txtwm = new TextWatermark();

			// DOM getAttribute returns an empty string, not null, for a missing attribute, so the
			// empty-string test is what selects the default.
			String text = element.getAttribute(Text);
			String size = element.getAttribute(Size);
			String rotation = element.getAttribute(Rotation);
			String style = element.getAttribute(Style);

			txtwm.setText(text);
			// A non-numeric value throws NumberFormatException out of the constructor, since only
			// the empty case falls back.
			txtwm.setSize((size == null || "".equalsIgnoreCase(size)) ? txtwm.getSize() : Integer.parseInt(size));
			txtwm.setRotation((rotation == null || "".equalsIgnoreCase(rotation)) ? txtwm.getRotation() : Float.parseFloat(rotation));
			txtwm.setStyle((style == null || "".equalsIgnoreCase(style)) ? txtwm.getStyle() : Integer.parseInt(style));
			
			nodes = element.getElementsByTagName(Color);
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				String r = e.getAttribute(R);
				String g = e.getAttribute(G);
				String b = e.getAttribute(B);
				// Each channel is overridden separately, so a color element with only r="255"
				// keeps the default g and b.
				txtwm.setColor(new int[] { (r == null || "".equalsIgnoreCase(r)) ? txtwm.getColor()[0] : Integer.parseInt(r), (g == null || "".equalsIgnoreCase(g)) ? txtwm.getColor()[1] : Integer.parseInt(g), (b == null || "".equalsIgnoreCase(b)) ? txtwm.getColor()[2] : Integer.parseInt(b) });
			}

			nodes = element.getElementsByTagName(Position);
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				String x = e.getAttribute(X);
				String y = e.getAttribute(Y);
				// Position x and y are the page coordinates, in points, for the single-copy style
				// 0.
				txtwm.setPosition(new int[] { (x == null || "".equalsIgnoreCase(x)) ? txtwm.getPosition()[0] : Integer.parseInt(x), (y == null || "".equalsIgnoreCase(y)) ? txtwm.getPosition()[1] : Integer.parseInt(y) });
			}

			nodes = element.getElementsByTagName(Space);
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				String x = e.getAttribute(X);
				String y = e.getAttribute(Y);
				// Space x and y are the horizontal and vertical gaps added between tiles in styles
				// 1 and 2.
				txtwm.setSpace(new int[] { (x == null || "".equalsIgnoreCase(x)) ? txtwm.getSpace()[0] : Integer.parseInt(x), (y == null || "".equalsIgnoreCase(y)) ? txtwm.getSpace()[1] : Integer.parseInt(y) });
			}

		}

		// imgwm
		nodes = root.getElementsByTagName(IMAGE);
		if (nodes != null && nodes.getLength() > 0) {
			Element element = (Element) nodes.item(0);

			String image = element.getAttribute(IMAGE);
			String rotation = element.getAttribute(Rotation);
			String style = element.getAttribute(Style);

			// The path is checked against the working directory before the bean is built, so a
			// missing image aborts construction and imgwm is never assigned.
			if (!new File(image).exists())
				throw new FileNotFoundException(image + " (系统找不到指定的水印图片文件。)");

			imgwm = new ImgWatermark();

			imgwm.setImage(image);
			imgwm.setRotation((rotation == null || "".equalsIgnoreCase(rotation)) ? imgwm.getRotation() : Float.parseFloat(rotation));
			imgwm.setStyle((style == null || "".equalsIgnoreCase(style)) ? imgwm.getStyle() : Integer.parseInt(style));

			nodes = element.getElementsByTagName(Position);
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				String x = e.getAttribute(X);
				String y = e.getAttribute(Y);
				imgwm.setPosition(new int[] { (x == null || "".equalsIgnoreCase(x)) ? imgwm.getPosition()[0] : Integer.parseInt(x), (y == null || "".equalsIgnoreCase(y)) ? imgwm.getPosition()[1] : Integer.parseInt(y) });
			}

			nodes = element.getElementsByTagName(Space);
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				String x = e.getAttribute(X);
				String y = e.getAttribute(Y);
				imgwm.setSpace(new int[] { (x == null || "".equalsIgnoreCase(x)) ? imgwm.getSpace()[0] : Integer.parseInt(x), (y == null || "".equalsIgnoreCase(y)) ? imgwm.getSpace()[1] : Integer.parseInt(y) });
			}
		}

		// Thrown only when the file has neither a text nor an image element, because each field is
		// assigned only inside its own branch.
		if (txtwm == null && imgwm == null)
			throw new ConfigFileException(configFile.getAbsolutePath());
	}

	/**
	 * 计算角度翻转之后width，height值
	 * 
	 * @param width
	 * @param height
	 * @param rotation
	 * @return double[width,height]
	 */
	private double[] calculateRectRotation(double width, double height, double rotation) {
		// Returns the bounding box of the rectangle after rotation: width' = |cos θ|·w + |sin θ|·h
		// and height' = |sin θ|·w + |cos θ|·h. For 100×20 at 45°, both come to about 0.7071·120 =
		// 84.85; at 90° the result is 20×100. A zero angle returns the input unchanged.
		if (rotation != 0.0) {
			double tempWidth = width;
			double tempHeight = height;

			double value1 = 0.0;
			double value2 = 0.0;

			value1 = Math.abs(Math.cos((rotation * Math.PI) / 180) * tempWidth);
			value2 = Math.abs(Math.cos(((rotation + 90) * Math.PI) / 180) * tempHeight);
			width = value1 + value2;

			value1 = Math.abs(Math.sin((rotation * Math.PI) / 180) * tempWidth);
			value2 = Math.abs(Math.sin(((rotation + 90) * Math.PI) / 180) * tempHeight);
			height = value1 + value2;

		}

		return new double[] { width, height };
	}

	private double[] calculateTileArea(double[] container, double[] object, int[] space) {
		double docWidth = container[0];
		double docHeight = container[1];

		double rectWidth = object[0];
		double rectHeight = object[1];

		// Whole tiles per axis by integer division. For 595 wide and 100 per tile, that gives 5. A
		// tile under one point makes the divisor zero, which throws ArithmeticException.
		int numberX = (int) docWidth / (int) rectWidth;
		int numberY = (int) docHeight / (int) rectHeight;

		int horizontalSpace = space[0];
		int verticalSpace = space[1];

		// Used width is tiles plus the gaps between them: 5·100 + 20·4 = 580, which fits in 595,
		// so the loop body does not run and 580 is returned.
		double useAreaWidth = rectWidth * numberX + horizontalSpace * (numberX - 1);
		while (useAreaWidth > docWidth) {
			useAreaWidth = rectWidth * numberX + horizontalSpace * (numberX - 1);
			numberX--;
		}

		double useAreaHeight = rectHeight * numberY + verticalSpace * (numberY - 1);
		while (useAreaHeight > docHeight) {
			useAreaHeight = rectHeight * numberY + verticalSpace * (numberY - 1);
			numberY--;
		}

		return new double[] { useAreaWidth, useAreaHeight };
	}

	/**
	 * 加密
	 * 
	 * @param srcFile
	 * @param destFile
	 * @param userPassWord
	 *            用户
	 * @param ownerPassWord
	 *            所有者
	 * @param permission
	 * @throws IOException
	 * @throws DocumentException
	 */
	private void encrypt(File srcFile, File destFile, String userPassWord, String ownerPassWord, int permission) throws IOException, DocumentException {
		// Copies srcFile to destFile with encryption set. Both passwords must be non-null, and
		// getBytes encodes them with the platform default charset.
		PdfReader reader = new PdfReader(srcFile.getAbsolutePath());
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(destFile));
		try {
			// The final false selects iText's 40-bit key instead of 128-bit.
			stamper.setEncryption(userPassWord.getBytes(), ownerPassWord.getBytes(), permission, false);
		} finally {
			stamper.close();
		}
	}

	/**
	 * 为每页添加水印
	 * 
	 * @param content
	 *            添加水印的每页内容
	 * @param txtwm
	 *            文本水印
	 * @param rect
	 *            该页的页面大小
	 * @throws DocumentException
	 * @throws IOException
	 */
	private void addWatermark(PdfContentByte content, TextWatermark txtwm, Rectangle rect) throws DocumentException, IOException {
		String text = txtwm.getText();
		// The font is referenced rather than embedded (embedded = false). It is created on each
		// call, so once per page.
		BaseFont font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		int r = txtwm.getColor()[0];
		int g = txtwm.getColor()[1];
		int b = txtwm.getColor()[2];
		BaseColor color = new BaseColor(r, g, b);

		// WidthPoint
		double textWidth = font.getWidthPoint(text, txtwm.getSize());
		// The advance width of the first character serves as the line height estimate; callers
		// pass only non-empty text, so charAt(0) is always in range.
		double textHeight = font.getWidthPoint(text.charAt(0), txtwm.getSize());

		double[] value = calculateRectRotation(textWidth, textHeight, txtwm.getRotation());
		textWidth = value[0];
		textHeight = value[1];
		
		// 平铺或单水印
		int style = txtwm.getStyle();

		// setFontAndSize and showTextAligned must run between beginText and endText; endText runs
		// even when style matches no branch, so nothing is drawn for other style values.
		content.beginText();
		content.setFontAndSize(font, txtwm.getSize());
		content.setColorFill(color);

		if (0 == style) {
			int positionX = txtwm.getPosition()[0];
			int positionY = txtwm.getPosition()[1];
			// Style 0 draws one left-aligned copy at the configured point, rotated by the same
			// degrees used for the footprint.
			content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, positionX, positionY, txtwm.getRotation());

		} else if (1 == style) {
			float docWidth = rect.getWidth();
			float docHeight = rect.getHeight();

			// Style 1 tiles from the page origin, stepping by the rotated footprint plus the gap.
			// The int loop variables truncate each step: with 84.85 width and gap 20, xx goes 0,
			// 104, 208. Tiles at the right and top edge may spill past the page.
			for (int yy = 0; yy < docHeight; yy += textHeight + txtwm.getSpace()[1])
				for (int xx = 0; xx < docWidth; xx += textWidth + txtwm.getSpace()[0])
					content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, xx, yy, txtwm.getRotation());
		} else if (2 == style) {
			float docWidth = rect.getWidth();
			float docHeight = rect.getHeight();
			
			// Style 2 centers a grid: startX = (595 − 580) / 2 = 7.5, truncated to 7, and any tile
			// whose footprint would cross the page edge is skipped.
			double[] useArea = calculateTileArea(new double[] { docWidth, docHeight }, new double[] { textWidth, textHeight }, txtwm.getSpace());
			double useAreaWidth = useArea[0];
			double useAreaHeight = useArea[1];

			double startX = (docWidth - useAreaWidth) / 2;
			double startY = (docHeight - useAreaHeight) / 2;
			
			for (int yy = (int) startY; yy < docHeight; yy += textHeight + txtwm.getSpace()[1])
				for (int xx = (int) startX; xx < docWidth; xx += textWidth + txtwm.getSpace()[0])
					if ((xx + textWidth > docWidth) || (yy + textHeight > docHeight))
						continue;
					else
						content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, xx, yy, txtwm.getRotation());
		}
		content.endText();
	}

	/**
	 * 为每页添加水印
	 * 
	 * @param content
	 *            添加水印的每页内容
	 * @param imgwm
	 *            图片水印
	 * @param rect
	 *            该页的页面大小
	 * @throws IOException
	 * @throws DocumentException
	 */
	private void addWatermark(PdfContentByte content, ImgWatermark imgwm, Rectangle rect) throws IOException, DocumentException {
		// The image is loaded from its path on each call, and the same Image object is
		// repositioned and added for every tile.
		Image image = Image.getInstance(imgwm.getImage());
		float rotation = imgwm.getRotation();

		image.setRotationDegrees(rotation);
		
		// Rotation is applied to the image itself, while the footprint from calculateRectRotation
		// drives only the tile spacing and grid size.
		double[] value = this.calculateRectRotation(image.getWidth(), image.getHeight(), imgwm.getRotation());
		
		double imgWidth = value[0];
		double imgHeight = value[1];

		int style = imgwm.getStyle();
		if (0 == style) {
			int positionX = imgwm.getPosition()[0];
			int positionY = imgwm.getPosition()[1];
			// Style 0 places the image's lower-left corner at the configured point.
			image.setAbsolutePosition(positionX, positionY);
			content.addImage(image);
		} else if (1 == style) {
			float docWidth = rect.getWidth();
			float docHeight = rect.getHeight();

			// Same stepping and int truncation as the text tiling in style 1.
			for (int yy = 0; yy < docHeight; yy += imgHeight + imgwm.getSpace()[1])
				for (int xx = 0; xx < docWidth; xx += imgWidth + imgwm.getSpace()[0]) {
					image.setAbsolutePosition(xx, yy);
					content.addImage(image);
				}
		} else if (2 == style) {
			float docWidth = rect.getWidth();
			float docHeight = rect.getHeight();
			
			// Style 2 centers a grid as in the text version and skips tiles that would cross the
			// page edge.
			double[] useArea = this.calculateTileArea(new double[] { docWidth, docHeight }, new double[] { imgWidth, imgHeight }, imgwm.getSpace());
			double useAreaWidth = useArea[0];
			double useAreaHeight = useArea[1];

			double startX = (docWidth - useAreaWidth) / 2;
			double startY = (docHeight - useAreaHeight) / 2;
			
			for (int yy = (int)startY; yy < docHeight; yy += imgHeight + imgwm.getSpace()[1])
				for (int xx = (int)startX; xx < docWidth; xx += imgWidth + imgwm.getSpace()[0])
					if ((xx + imgWidth > docWidth) || (yy + imgHeight > docHeight))
						continue;
					else {
						image.setAbsolutePosition(xx, yy);
						content.addImage(image);
					}
		}
	}

	/**
	 * 添加数字水印
	 * 
	 * @param reader
	 * @param stamper
	 * @throws DocumentException
	 * @throws IOException
	 */
	private void addWatermark(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		// iText page numbers are 1-based, so the loop runs from 1 up to the page count inclusive.
		int total = reader.getNumberOfPages() + 1;

		if (total > 0 && (txtwm != null || imgwm != null)) {
			for (int i = 1; i < total; i++) {
				// Under-content sits beneath the page's existing content; the image is drawn after
				// the text, so it lies above the text watermark in that layer.
				PdfContentByte content = stamper.getUnderContent(i);

				if (txtwm != null) {
					String text = txtwm.getText();
					if (text != null && !"".equalsIgnoreCase(text))
						addWatermark(content, txtwm, reader.getPageSizeWithRotation(i));
				}

				if (imgwm != null) {
					String img = imgwm.getImage();
					if (img != null && !"".equalsIgnoreCase(img))
						addWatermark(content, imgwm, reader.getPageSizeWithRotation(i));
				}
			}
		}
	}

	/**
	 * 加数字水印
	 * 
	 * @param srcFile
	 *            需加数字水印的Pdf文件
	 * @param destFile
	 *            已加数字水印的Pdf文件
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void addPdfWatermark(File srcFile, File destFile) throws IOException, DocumentException {
		addPdfWatermark(srcFile, destFile, null);
	}

	/**
	 * 加数字水印
	 * 
	 * @param srcFile
	 *            有密码的Pdf
	 * @param destFile
	 *            已加数字水印的Pdf
	 * @param ownerPassword
	 *            无密码设为 null 或留空
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void addPdfWatermark(File srcFile, File destFile, String ownerPassword) throws IOException, DocumentException {
		// A null or empty password opens the PDF without one; otherwise it is encoded with the
		// platform default charset.
		byte[] bOwnerPassword = ownerPassword != null && !"".equalsIgnoreCase(ownerPassword) ? ownerPassword.getBytes() : null;
		PdfReader reader = new PdfReader(srcFile.getAbsolutePath(), bOwnerPassword);
		FileOutputStream fos = new FileOutputStream(destFile);
		PdfStamper stamper = null;
		try {
			stamper = new PdfStamper(reader, fos);
			addWatermark(reader, stamper);
		} finally {
			// Closing the stamper writes destFile. If the PdfStamper constructor failed, the
			// output stream and reader are closed directly instead.
			if (stamper != null) {
				stamper.close();
			} else {
				fos.close();
				reader.close();
			}
		}
	}

	/**
	 * Stream variant with no owner password.
	 */
	public void addPdfWatermark(InputStream is, OutputStream os) throws IOException, DocumentException {
		addPdfWatermark(is, os, null);
	}

	public void addPdfWatermark(InputStream is, OutputStream os, String ownerPassword) throws IOException, DocumentException {
		byte[] bOwnerPassword = ownerPassword != null && !"".equalsIgnoreCase(ownerPassword) ? ownerPassword.getBytes() : null;
		PdfReader reader = new PdfReader(is, bOwnerPassword);
		// Closing the stamper in finally writes the stamped PDF to os, even when addWatermark
		// throws.
		PdfStamper stamper = new PdfStamper(reader, os);
		try {
			addWatermark(reader, stamper);
		} finally {
			stamper.close();
		}
	}

	public TextWatermark getTxtwm() {
		return txtwm;
	}

	/**
	 * Setting null disables text watermarks entirely.
	 */
	public void setTxtwm(TextWatermark txtwm) {
		this.txtwm = txtwm;
	}

	public ImgWatermark getImgwm() {
		return imgwm;
	}

	/**
	 * Setting null disables image watermarks entirely.
	 */
	public void setImgwm(ImgWatermark imgwm) {
		this.imgwm = imgwm;
	}
	

	public static void main(String[] args) throws NoSuchAlgorithmException, IOException, InvalidKeyException, DocumentException, ParserConfigurationException, SAXException, ConfigFileException {
		File srcFile = new File("TortoiseSVN-1.6.3-zh_CN.pdf");
		File destFile = new File("C:\\Documents and Settings\\Administrator\\桌面\\output.pdf");

		// Reads watermarkcfg.xml from the working directory; construction alone parses the file
		// and checks that the image path exists.
		Watermark workWatermark = new Watermark(new File("watermarkcfg.xml"));
	}

}
