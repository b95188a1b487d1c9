INSERT INTO TB_HISTORICO_DADOS_EXAMES (nu_uuid_ficha, dt_atendimento, co_procedimento)
SELECT f.nu_uuid_ficha,
       TO_DATE(TO_CHAR(f.co_dim_tempo), 'YYYYMMDD'),
       f.co_procedimento
FROM tb_fat_atd_ind_procedimentos f
WHERE f.co_seq_fat_atend_ind_proced > :lastIdProcessed
  AND f.co_seq_fat_atend_ind_proced <= :batchedLastIdProcessed
