INSERT INTO HOST_EXTENSOES (TIPO, ENTIDADE, CLASSE) VALUES ('LISTENER', 'CabecalhoNota', 'br.com.meldaria.movautomaticos.listeners.CabecalhoNota');
