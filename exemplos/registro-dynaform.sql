-- Listener DynaformModify on its entity; screen 10 ("Parceiros") of the screen dictionary, with
-- resourceID br.com.tela.parceiros, entity Parceiro and a launch event; instance 1; a procedure
-- that receives each imported line.
INSERT INTO HOST_EXTENSOES (TIPO, ENTIDADE, CLASSE) VALUES ('LISTENER', 'DynaformModify', 'br.com.meldaria.movautomaticos.listeners.DynaformModify');
INSERT INTO TRDCON (NUCONTROLE, DESCRICAO) VALUES (10, 'Parceiros');
INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (10, 'resourceID', 'br.com.tela.parceiros');
INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (10, 'entityName', 'Parceiro');
INSERT INTO TRDEVC (NUCONTROLE, ONCLICK) VALUES (10, '${dynaform:Parceiro}');
INSERT INTO TRDCON (NUCONTROLE, DESCRICAO) VALUES (11, 'Tela sem evento');
INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (11, 'resourceID', 'br.com.tela.semevento');
INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (11, 'entityName', 'Produto');
INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA) VALUES (1, 'CabecalhoNota');
