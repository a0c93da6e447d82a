package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Stand-in of the ERP host's procedure button (not the host itself): calls the named database
 * procedure with the selected rows' field values, then the parameters, in the source's order. A
 * blank procedure name calls nothing.
 */
public class StoredProcedureAction {

	private final String procedure;
	private final JdbcWrapper jdbc;

	public StoredProcedureAction(String procedure, JdbcWrapper jdbc) {
		this.procedure = procedure;
		this.jdbc = jdbc;
	}

	/** The procedure gets the rows and parameters alone, so entity and user are not passed on. */
	public void setRootEntity(String rootEntity) {
	}

	public void setUserID(BigDecimal userID) {
	}

	public void parseSource(Element source, EntityFacade dwf) throws Exception {
		if (procedure == null || procedure.trim().isEmpty()) {
			return;
		}
		List<String> args = new ArrayList<>();
		for (Object row : source.getChild("rows").getChildren("row")) {
			for (Object campo : ((Element) row).getChildren()) {
				args.add(((Element) campo).getText());
			}
		}
		for (Object param : source.getChild("params").getChildren("param")) {
			args.add(((Element) param).getText());
		}
		StringBuilder marcas = new StringBuilder();
		for (int i = 0; i < args.size(); i++) {
			marcas.append(i > 0 ? ", ?" : "?");
		}
		try (CallableStatement call = jdbc.getConnection().prepareCall("{call " + procedure + "(" + marcas + ")}")) {
			for (int i = 0; i < args.size(); i++) {
				call.setString(i + 1, args.get(i));
			}
			call.execute();
		}
	}
}
