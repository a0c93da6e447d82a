package br.com.meldaria.movautomaticos.servlet;

import br.com.meldaria.dwf.controller.servlet.SnkDefaultServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;
import net.coobird.thumbnailator.geometry.Positions;
import net.coobird.thumbnailator.resizers.configurations.ScalingMode;

public class EXIBE_IMG_PRODUTO extends SnkDefaultServlet {

	private static final int DEFAULT_LANDSCAPE_WIDTH = 400;
	private static final int DEFAULT_PORTRAIT_HEIGHT = 300;
	private static final String DEFAULT_IMAGE_FORMAT = "jpg";

	protected long getLastModified(HttpServletRequest req) {
		try {
			File fileFoto = fotoPedida(req);
			// The requested photo's own date; a missing one, or one outside the directory, is not cached
			return fileFoto.isFile() ? fileFoto.lastModified() : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The photo the query string names; only files inside the photo directory may be served. */
	private File fotoPedida(HttpServletRequest request) throws IOException {
		String foto = URLDecoder.decode(request.getQueryString(), "UTF-8");
		File fileFoto = new File("C:/fotos/" + foto + ".jpg");
		if (!fileFoto.getCanonicalPath().startsWith(new File("C:/fotos").getCanonicalPath() + File.separator)) {
			throw new IOException("Invalid image path");
		}
		return fileFoto;
	}

	protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws ServletException, IOException {
		// GET requests are handled exactly like POST.
		doPost(httpServletRequest, httpServletResponse);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException

	{
		BufferedImage image = null;
		BufferedImage watermarker = null;
		File fileFoto = null;
		File semfoto = new File("C:/fotos/semfoto.jpg");

		try {
			fileFoto = fotoPedida(request);
			image = ImageIO.read(fileFoto);
		} catch (Exception imageNotFound) {
			// Any failure, including a missing query string or a path outside the directory,
			// leaves no image.
		}
		// With no image, or a file that is no readable image, the placeholder is served instead.
		if (image == null) {
			image = ImageIO.read(semfoto);
		}

		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);

		int resizeScale = 0;
		int resizeRatio = 0;
		if (imageWidth > imageHeight) {
			// It's landscape. Scale on width
			resizeScale = DEFAULT_LANDSCAPE_WIDTH;
			// Percentage by which the long side shrinks: a 1000 px wide landscape gives 100 *
			// (1000 - 400) / 1000 = 60. Images already smaller than the target give a negative
			// value.
			resizeRatio = 100 * (imageWidth - resizeScale) / imageWidth;
		} else {
			// It's portrait. Scale on height
			resizeScale = DEFAULT_PORTRAIT_HEIGHT;
			resizeRatio = 100 * (imageHeight - resizeScale) / imageHeight;
		}

		// Define interpolation mode depending on scaling ratio
		ScalingMode scalingMode = ScalingMode.PROGRESSIVE_BILINEAR;
		// Reductions of up to half, and any enlargement, use single-step bilinear; larger
		// reductions use progressive bilinear.
		if (resizeRatio <= 50) {
			scalingMode = ScalingMode.BILINEAR;
		}

		// Resize image
		Thumbnails.Builder<BufferedImage> thumbnailBuilder = Thumbnails.of(image).size(resizeScale, resizeScale)
				.scalingMode(scalingMode).outputFormat(DEFAULT_IMAGE_FORMAT);

		// Apply watermarker if available
		if (watermarker != null) {
			thumbnailBuilder.watermark(Positions.BOTTOM_RIGHT, watermarker, 1f);
		}

		image = thumbnailBuilder.asBufferedImage();

		// Set response content type
		response.setContentType("image/" + DEFAULT_IMAGE_FORMAT);
		ByteArrayOutputStream imgBytes = new ByteArrayOutputStream(image.getRaster().getDataBuffer().getSize());
		try {
			// Create image with quality of 0.8
			Thumbnails.of(image).size(image.getWidth(), image.getHeight()).outputQuality(0.8f).scalingMode(scalingMode)
					.outputFormat(DEFAULT_IMAGE_FORMAT).toOutputStream(imgBytes);

			// Send back processed image
			OutputStream out = response.getOutputStream();
			out.write(imgBytes.toByteArray());
			out.flush();
		} finally {
			imgBytes.close();
		}
	}

}
