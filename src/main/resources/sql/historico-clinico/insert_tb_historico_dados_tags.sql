INSERT INTO TB_HISTORICO_DADOS_TAGS (co_unico_registro, tp_atend_prof)
SELECT ap.co_unico_atend_prof, ap.tp_atend_prof
FROM tb_atend_prof ap
WHERE ap.co_seq_atend_prof > :lastIdProcessed
  AND ap.co_seq_atend_prof <= :batchedLastIdProcessed
