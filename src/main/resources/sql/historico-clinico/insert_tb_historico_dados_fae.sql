INSERT INTO TB_HISTORICO_DADOS_FAE (nu_uuid_ficha, co_cid10)
SELECT f.nu_uuid_ficha,
       f.co_cid10
FROM tb_fat_avaliacao_elegibilidade f
WHERE f.co_seq_fat_avaliacao_elegibldd > :lastIdProcessed
  AND f.co_seq_fat_avaliacao_elegibldd <= :batchedLastIdProcessed
