INSERT INTO TB_HISTORICO_DADOS_VACINA (nu_uuid_ficha, dt_atendimento, nu_cpf_cns_cidadao, co_imunobiologico)
SELECT f.nu_uuid_ficha,
       TO_DATE(CAST(f.co_dim_tempo AS VARCHAR), 'YYYYMMDD'),
       COALESCE(NULLIF(f.nu_cpf_cidadao, ''), f.nu_cns_cidadao),
       f.co_imunobiologico
FROM tb_fat_vacinacao f
WHERE f.co_seq_fat_vacinacao > :lastIdProcessed
  AND f.co_seq_fat_vacinacao <= :batchedLastIdProcessed
