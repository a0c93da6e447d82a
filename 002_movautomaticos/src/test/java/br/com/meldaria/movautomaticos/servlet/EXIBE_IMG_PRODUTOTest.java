/*
 * Serves product photos by name from the fixed C:/fotos folder through the EXIBE_IMG_PRODUTO
 * servlet on a local HTTP server, and reads back the returned images. It checks the scaled sizes,
 * the fallback to semfoto.jpg for a missing photo or a path that leaves the folder, and
 * If-Modified-Since handling. The test writes files outside its own directory and leaves them in
 * place.
 */
package br.com.meldaria.movautomaticos.servlet;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Test;

import standin.ServidorHttp;

public class EXIBE_IMG_PRODUTOTest {

	@Test
	public void fotoReduzidaOuAFotoPadrao() throws Exception {
		File fotos = new File("C:/fotos");
		fotos.mkdirs();
		Files.copy(new File("../../C:/fotos/semfoto.jpg").toPath(), new File(fotos, "semfoto.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
		ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(fotos, "deitada.jpg"));
		ImageIO.write(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(fotos, "em pe.jpg"));
		ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File("C:/fora.jpg"));
		// Port 0 lets the system choose a free port, and iniciar returns the port actually bound.
		System.setProperty("host.http.porta", "0");
		String url = "http://localhost:" + ServidorHttp.iniciar() + "/EXIBE_IMG_PRODUTO?";
		// Both real photos come back at half size, which fits each within 400 by 300 while keeping
		// proportions: 800x400 becomes 400x200 and 300x600 becomes 150x300. A missing name and
		// "../fora" both get the default photo at 400x300.
		String[][] casos = { { "deitada", "400x200" }, { "em%20pe", "150x300" }, { "nenhuma", "400x300" }, { "../fora", "400x300" } };
		for (String[] caso : casos) {
			BufferedImage img = ImageIO.read(new URL(url + caso[0]));
			assertEquals(caso[0], caso[1], img.getWidth() + "x" + img.getHeight());
		}
		// a photo changed since the copy the browser holds is sent again; an unchanged one is not
		long alterada = new File(fotos, "deitada.jpg").lastModified();
		// The request dates are one hour before and one hour after the file's modification time.
		for (long desde : new long[] { alterada - 3600000, alterada + 3600000 }) {
			java.net.HttpURLConnection con = (java.net.HttpURLConnection) new URL(url + "deitada").openConnection();
			con.setIfModifiedSince(desde);
			assertEquals(desde < alterada ? 200 : 304, con.getResponseCode());
		}
	}
}
