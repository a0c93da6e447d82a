package standin;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the ERP host's extension registry (not the host itself): which listeners, rules,
 * action buttons and scheduled actions are registered is data an administrator sets, read from
 * the host table HOST_EXTENSOES (TIPO LISTENER, REGRA, BOTAO or AGENDADA; ENTIDADE; CLASSE).
 */
public class Extensoes {

	public static List<String> classes(String tipo, String entidade) {
		try {
			List<Object> args = new ArrayList<>(Arrays.asList(tipo));
			String sql = "SELECT CLASSE FROM HOST_EXTENSOES WHERE TIPO = ?";
			if (entidade != null) {
				sql += " AND ENTIDADE = ?";
				args.add(entidade);
			}
			List<String> l = new ArrayList<>();
			for (Map<String, Object> r : Banco.consultar(sql + " ORDER BY CLASSE", args)) {
				l.add((String) r.get("CLASSE"));
			}
			return l;
		} catch (Exception e) {
			throw new IllegalStateException("Registro de extensões ilegível: " + e.getMessage(), e);
		}
	}

	/** A registered class, made anew; an unregistered one is refused. */
	public static Object instancia(String tipo, String classe) throws Exception {
		if (!classes(tipo, null).contains(classe)) {
			throw new Exception("Classe " + classe + " não está registrada como " + tipo + ".");
		}
		return Class.forName(classe, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
	}

	/** Runs the listeners registered on the entity; an exception refuses the operation. */
	public static void evento(Entidade e, String momento, DynamicVO vo, DynamicVO antigo) throws Exception {
		for (String classe : classes("LISTENER", e.getNome())) {
			PersistenceEventAdapter l = (PersistenceEventAdapter) instancia("LISTENER", classe);
			PersistenceEvent evt = new PersistenceEvent(vo, antigo, new EntityDAO(e), new EntityMetaData(e));
			switch (momento) {
			case "beforeInsert": l.beforeInsert(evt); break;
			case "afterInsert": l.afterInsert(evt); break;
			case "beforeUpdate": l.beforeUpdate(evt); break;
			case "afterUpdate": l.afterUpdate(evt); break;
			case "beforeDelete": l.beforeDelete(evt); break;
			default: l.afterDelete(evt);
			}
		}
	}
}
