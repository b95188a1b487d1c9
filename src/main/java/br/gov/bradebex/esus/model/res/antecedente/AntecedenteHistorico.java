/*
 * Maps a history block tied to one professional attendance. It owns a one-way list of items whose
 * foreign key lives in the item table.
 */
package br.gov.bradebex.esus.model.res.antecedente;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The history (antecedents) recorded in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_antecedente_historico")
public class AntecedenteHistorico {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_antecedente_historico")
	private Long id;

	/**
	 * ManyToOne, so the mapping alone allows several blocks per attendance; it loads eagerly by
	 * default.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendProf;

	/**
	 * AntecedenteItem maps no field for co_antecedente_historico, so this list is that column's
	 * only mapping; it loads lazily by default.
	 */
	@OneToMany
	@JoinColumn(name = "co_antecedente_historico")
	private List<AntecedenteItem> itens;
}
