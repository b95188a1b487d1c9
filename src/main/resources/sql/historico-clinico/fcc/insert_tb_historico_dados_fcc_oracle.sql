INSERT INTO TB_HISTORICO_DADOS_FCC (nu_uuid_ficha, dt_atendimento, co_cid10)
SELECT f.nu_uuid_ficha,
       TO_DATE(TO_CHAR(f.co_dim_tempo), 'YYYYMMDD'),
       f.co_cid10
FROM tb_fat_cuidado_compartilhado f
WHERE f.co_seq_fat_cuidado_compartilhd > :lastIdProcessed
  AND f.co_seq_fat_cuidado_compartilhd <= :batchedLastIdProcessed
