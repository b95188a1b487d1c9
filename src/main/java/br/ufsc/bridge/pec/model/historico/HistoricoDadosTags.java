/*
 * Maps tb_historico_dados_tags, pairing coUnicoRegistro with the attendance type as a plain Long,
 * under an identity key. Unlike the other history tables it holds no form uuid or date.
 */
package br.ufsc.bridge.pec.model.historico;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A tag (the attendance type) of a professional attendance, built from tb_atend_prof.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_dados_tags")
public class HistoricoDadosTags {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_dados_tags")
	private Long id;

	@Column(name = "co_unico_registro")
	private String coUnicoRegistro;

	@Column(name = "tp_atend_prof")
	private Long tipoAtendimentoProfissional;
}
