/*
 * Presses the ImprimirRelatorio button and checks what lands in the print folder, which
 * ImpressaoRelatorioHelper takes from the property movautomaticos.impressora. Setup points the
 * report models at host.modelos and the print folder at a new temporary directory, so each test
 * starts with no PDF and file counts stay exact.
 */
package br.com.meldaria.movautomaticos;

import static br.com.meldaria.movautomaticos.AutomacoesTest.contem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;

import standin.Banco;
import standin.Executor;

public class ImprimirRelatorioTest {

	static final String BOTAO = "botao " + ImprimirRelatorio.class.getName();
	private File impressora;

	@Before
	public void banco() throws Exception {
		Banco.reiniciar();
		Executor.capturar("sql ../../exemplos/dados.sql\nsql ../../exemplos/registro-relatorio.sql");
		System.setProperty("host.modelos", "../../stubs/modelos");
		impressora = Files.createTempDirectory("impressora").toFile();
		System.setProperty("movautomaticos.impressora", impressora.getPath());
	}

	/** The text of the PDF's first (deflated) content stream. */
	private static String conteudo(File pdf) throws Exception {
		// The bytes are read as ISO-8859-1 so that string offsets match byte offsets one for one.
		// This requires the first stream to be deflate-compressed and to start right after a bare
		// newline.
		byte[] b = Files.readAllBytes(pdf.toPath());
		String s = new String(b, StandardCharsets.ISO_8859_1);
		// 7 is the length of "stream\n", so ini lands on the first data byte.
		int ini = s.indexOf("stream\n") + 7;
		Inflater inf = new Inflater();
		inf.setInput(b, ini, s.indexOf("endstream") - ini);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Each round inflates up to 4096 bytes, until the deflate stream reports its end.
		while (!inf.finished()) {
			out.write(buf, 0, inf.inflate(buf));
		}
		return out.toString("ISO-8859-1");
	}

	@Test
	public void imprimeORelatorio137DaNota105934() throws Exception {
		// The button needs no selection; with the example data it prints report 137 for note
		// 105934, leaving exactly one PDF.
		Executor.capturar(BOTAO);
		File[] pdfs = impressora.listFiles();
		assertEquals(1, pdfs.length);
		assertTrue(conteudo(pdfs[0]).contains("Nota 105934"));
	}

	@Test
	public void relatorioSemPaginasOuAusenteDizPorque() throws Exception {
		// Without its items, the report fills no pages and the button reports the cancellation.
		Banco.executar("DELETE FROM TGFITE WHERE NUNOTA = 105934", null);
		contem(Executor.capturar(BOTAO), "Erro: Impress\u00e3o de etiquetas cancelada.");
		// Pointing host.modelos at the empty print folder leaves report 137 unfound; neither
		// failure writes a PDF.
		System.setProperty("host.modelos", impressora.getPath());
		contem(Executor.capturar(BOTAO), "Erro: Relatório 137 não encontrado");
		assertEquals(0, impressora.listFiles().length);
	}
}
