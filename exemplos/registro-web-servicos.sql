-- The "AG" jobs: buttons, the scheduled action, the TOPs it watches, two notes for it, and the
-- URL of the host's HTTP service (the runner's "http iniciar", port host.http.porta, 8180 by default).
INSERT INTO HOST_EXTENSOES (TIPO, CLASSE) VALUES ('BOTAO', 'br.com.meldaria.movautomaticos.AcaoProcessaRegraAge2');
INSERT INTO HOST_EXTENSOES (TIPO, CLASSE) VALUES ('BOTAO', 'br.com.meldaria.movautomaticos.AcaoProcessaRegraAut');
INSERT INTO HOST_EXTENSOES (TIPO, CLASSE) VALUES ('AGENDADA', 'br.com.meldaria.movautomaticos.MovAutomaticosAgendados');
INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO) VALUES ('URLSANKHYAW', 'T', 'http://localhost:8180');
INSERT INTO AD_MOVATOP (CODTIPOPER) VALUES (1100);
INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, AD_STATUSCAIXA) VALUES (73857, 1, 10, 1100, 'P', 'L', 'C');
INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, AD_STATUSCAIXA) VALUES (73856, 1, 10, 1100, 'P', 'L', 'N');
INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, AD_STATUSCAIXA) VALUES (73858, 1, 10, 1100, 'P', 'A', 'N');
