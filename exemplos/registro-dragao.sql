-- Rule EventosRegraDragao in place of EventosRegraLitoral.
DELETE FROM HOST_EXTENSOES WHERE TIPO = 'REGRA';
INSERT INTO HOST_EXTENSOES (TIPO, CLASSE) VALUES ('REGRA', 'br.com.meldaria.movautomaticos.EventosRegraDragao');
