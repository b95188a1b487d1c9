INSERT INTO TB_HISTORICO_DADOS_PROCED (nu_uuid_ficha, dt_atendimento, co_procedimento)
SELECT f.nu_uuid_ficha,
       TO_DATE(CAST(f.co_dim_tempo AS VARCHAR), 'YYYYMMDD'),
       f.co_procedimento
FROM tb_fat_proced_atend_proced f
WHERE f.co_seq_fat_proced_atend_proced > :lastIdProcessed
  AND f.co_seq_fat_proced_atend_proced <= :batchedLastIdProcessed
