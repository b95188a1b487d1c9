-- One processing position per clinical-history source (FonteDadosHistoricoEnum), created when missing.
INSERT INTO tb_processamento_historico (fonte_dados_historico, co_ultimo_registro_processado)
SELECT f.fonte, 0
FROM (VALUES ('PROCEDIMENTOS'), ('VACINAS'), ('FAE'), ('EXAMES'), ('TAGS'), ('FAI'), ('FAO'), ('FAD'), ('FCC')) AS f (fonte)
WHERE NOT EXISTS (SELECT 1 FROM tb_processamento_historico p WHERE p.fonte_dados_historico = f.fonte);
