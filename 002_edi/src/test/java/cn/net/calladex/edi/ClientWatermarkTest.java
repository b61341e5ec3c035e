package cn.net.calladex.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.bean.ImgWatermark;
import cn.net.calladex.bean.TextWatermark;
import cn.net.calladex.edi.exception.NotSupporterFileFormatException;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientWatermarkTest {
	@TempDir
	File dir;

	private File pdf(String name, String ownerPassword) throws Exception {
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		if (ownerPassword != null) {
			writer.setEncryption(null, ownerPassword.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		}
		document.open();
		document.add(new Paragraph("page one"));
		document.newPage();
		document.add(new Paragraph("page two"));
		document.close();
		return file;
	}

	private static void assertTextOnEveryPage(PdfReader reader, String text) throws Exception {
		assertEquals(2, reader.getNumberOfPages());
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			assertTrue(PdfTextExtractor.getTextFromPage(reader, page).contains(text), "page " + page);
		}
	}

	@Test
	void textWatermarkOnEveryPage() throws Exception {
		Client client = new Client();
		TextWatermark text = new TextWatermark();
		text.setText("INTERNAL USE");
		text.setStyle(1);
		client.setTextWatermark(text);
		File file = pdf("text.pdf", null);
		client.addWatermark(file.getPath());
		assertTextOnEveryPage(new PdfReader(file.getPath()), "INTERNAL USE");

		File secured = pdf("secured.pdf", "owner");
		client.addWatermark(secured.getPath(), "owner");
		assertTextOnEveryPage(new PdfReader(secured.getPath(), "owner".getBytes()), "INTERNAL USE");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text.setStyle(2);
		client.addWatermark(new ByteArrayInputStream(FileUtils.readFileToByteArray(pdf("stream.pdf", null))), out);
		assertTextOnEveryPage(new PdfReader(out.toByteArray()), "INTERNAL USE");

		// 平铺水印按页面自身的大小铺满
		File large = new File(dir, "large.pdf");
		Document document = new Document(new Rectangle(1200, 1200));
		PdfWriter.getInstance(document, new FileOutputStream(large));
		document.open();
		document.add(new Paragraph("large page"));
		document.close();
		text.setStyle(1);
		client.addWatermark(large.getPath());
		final float[] farthest = new float[2];
		new PdfReaderContentParser(new PdfReader(large.getPath())).processContent(1, new RenderListener() {
			public void renderText(TextRenderInfo info) {
				if (info.getText().contains("INTERNAL")) {
					farthest[0] = Math.max(farthest[0], info.getBaseline().getStartPoint().get(0));
					farthest[1] = Math.max(farthest[1], info.getBaseline().getStartPoint().get(1));
				}
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}

			public void renderImage(ImageRenderInfo info) {
			}
		});
		assertTrue(farthest[0] > 900 && farthest[1] > 900, farthest[0] + "," + farthest[1]);

		File doc = new File(dir, "report.doc");
		FileUtils.writeStringToFile(doc, "not a pdf", "UTF-8");
		assertThrows(NotSupporterFileFormatException.class, () -> client.addWatermark(doc.getPath()));
	}

	@Test
	void imageWatermarkFromConfigFile() throws Exception {
		File image = new File(dir, "logo.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
		File config = new File(dir, "watermark.xml");
		FileUtils.writeStringToFile(config, "<watermark>"
				+ "<text text=\"SECRET\" size=\"20\" rotation=\"30\" style=\"0\"><color r=\"255\" g=\"0\" b=\"0\"/>"
				+ "<position x=\"50\" y=\"60\"/><space x=\"10\" y=\"20\"/></text>"
				+ "<image image=\"" + image.getPath() + "\" rotation=\"0\" style=\"2\"><space x=\"5\" y=\"5\"/></image>"
				+ "</watermark>", "UTF-8");
		Client client = new Client(config);
		assertEquals(20, client.getTextWatermark().getSize());
		assertEquals(255, client.getTextWatermark().getColor()[0]);
		assertEquals(60, client.getTextWatermark().getPosition()[1]);
		assertEquals(image.getPath(), client.getImgWatermark().getImage());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.addWatermark(new ByteArrayInputStream(FileUtils.readFileToByteArray(pdf("image.pdf", null))), out, null);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertTextOnEveryPage(reader, "SECRET");
		for (int page = 1; page <= 2; page++) {
			assertTrue(reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size() > 0);
		}

		ImgWatermark only = new ImgWatermark();
		only.setImage(image.getPath());
		client.setImgWatermark(only);
		client.setTextWatermark(null);
		File file = pdf("image-only.pdf", null);
		client.addWatermark(file.getPath());
		assertTrue(new PdfReader(file.getPath()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size() > 0);

		FileUtils.writeStringToFile(config, "<watermark><image image=\"" + new File(dir, "missing.png") + "\"/></watermark>", "UTF-8");
		assertThrows(FileNotFoundException.class, () -> new Client(config));
	}
}
