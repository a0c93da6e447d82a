/*
 * Redeclares JapeSession.TXBlock's doWithTx under this package's own interface.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.core.JapeSession;

public interface TXBlock extends JapeSession.TXBlock
{

	@Override
	public void doWithTx() throws Exception;

}
