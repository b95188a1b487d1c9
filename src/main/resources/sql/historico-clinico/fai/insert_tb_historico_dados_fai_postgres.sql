INSERT INTO TB_HISTORICO_DADOS_FAI (nu_uuid_ficha, dt_atendimento, co_cid10)
SELECT f.nu_uuid_ficha,
       TO_DATE(CAST(f.co_dim_tempo AS VARCHAR), 'YYYYMMDD'),
       f.co_cid10
FROM tb_fat_atd_ind_problemas f
WHERE f.co_seq_fat_atend_ind_problemas > :lastIdProcessed
  AND f.co_seq_fat_atend_ind_problemas <= :batchedLastIdProcessed
