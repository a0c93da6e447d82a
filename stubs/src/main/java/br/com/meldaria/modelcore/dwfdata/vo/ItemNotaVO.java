package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

/** Stand-in of the ERP host (not the host itself): the note item seen through its own interface. */
public interface ItemNotaVO extends DynamicVO {
}
