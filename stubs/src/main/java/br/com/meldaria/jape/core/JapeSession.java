package br.com.meldaria.jape.core;

import standin.Banco;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the ERP host's session (not the host's own code): one per thread, over the thread's
 * connection. execWithTX commits or rolls back; a block inside an open transaction joins it.
 */
public class JapeSession {

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	/** A handle given by open; the first one open is the top-most. */
	public static class SessionHandle {
		private final JapeSession sessao;

		SessionHandle(JapeSession sessao) {
			this.sessao = sessao;
		}

		public void execWithTX(TXBlock bloco) throws Exception {
			sessao.executarComTransacao(bloco);
		}
	}

	private static final ThreadLocal<JapeSession> ATUAL = new ThreadLocal<>();

	private final Deque<SessionHandle> handles = new ArrayDeque<>();
	private final Map<String, Object> propriedades = new HashMap<>();
	private boolean emTransacao;

	private static JapeSession atual() {
		JapeSession s = ATUAL.get();
		if (s == null) {
			s = new JapeSession();
			ATUAL.set(s);
		}
		return s;
	}

	public static SessionHandle open() {
		JapeSession s = atual();
		SessionHandle h = new SessionHandle(s);
		s.handles.push(h);
		return h;
	}

	/** Null is allowed. Closing the last handle ends the thread's session and its properties. */
	public static void close(SessionHandle hnd) {
		JapeSession s = ATUAL.get();
		if (hnd == null || s == null) {
			return;
		}
		s.handles.remove(hnd);
		if (s.handles.isEmpty() && !s.emTransacao) {
			ATUAL.remove();
		}
	}

	public static boolean hasCurrentSession() {
		JapeSession s = ATUAL.get();
		return s != null && !s.handles.isEmpty();
	}

	/** The thread's session (one is made when none is open). */
	public static JapeSession getCurrentSession() {
		return atual();
	}

	public boolean hasTransaction() {
		return emTransacao;
	}

	public SessionHandle getTopMostHandle() {
		return handles.isEmpty() ? open() : handles.peekLast();
	}

	public static void putProperty(String nome, Object valor) {
		atual().propriedades.put(nome, valor);
	}

	public static Object getProperty(String nome) {
		return atual().propriedades.get(nome);
	}

	private void executarComTransacao(TXBlock bloco) throws Exception {
		if (emTransacao) {
			bloco.doWithTx();
			return;
		}
		Connection c = Banco.conexao();
		emTransacao = true;
		c.setAutoCommit(false);
		try {
			bloco.doWithTx();
			c.commit();
		} catch (Exception | Error e) {
			c.rollback();
			throw e;
		} finally {
			emTransacao = false;
			c.setAutoCommit(true);
		}
	}
}
