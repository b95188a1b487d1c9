INSERT INTO TB_HISTORICO_DADOS_FAD (nu_uuid_ficha, dt_atendimento, nu_cpf_cns_cidadao, co_cid10)
SELECT f.nu_uuid_ficha,
       TO_DATE(TO_CHAR(f.co_dim_tempo), 'YYYYMMDD'),
       NVL(f.nu_cpf_cidadao, f.nu_cns_cidadao),
       f.co_cid10
FROM tb_fat_atendimento_domiciliar f
WHERE f.co_seq_fat_atend_domiciliar > :lastIdProcessed
  AND f.co_seq_fat_atend_domiciliar <= :batchedLastIdProcessed
