/*
 * Mutable holder of one applied vaccine's values: coded choices as Long ids, free text as strings,
 * flags as Boolean and one Date. Boxed types let every field stay null until set.
 */
package br.gov.bradebex.esus.user.vacinacao;

import br.ufsc.bridge.metafy.Metafy;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One vaccine applied in an attendance.
 */
@Getter
@Setter
@Metafy
public class VacinaRowDto {

	private Long imunobiologico;
	private Long estrategiaVacinacao;
	private Long grupoAtendimento;
	private Long dose;
	private Long viaAdministracao;
	private Long localAplicacao;
	private String lote;
	private String fabricante;
	private String coRndsFabricante;
	private Boolean stRegistroAnterior;
	private Date dataRegistroAnterior;
	private Boolean stAplicadoExterior;
	private String cboPrescritor;
	private String cid10MotivoIndicacao;
	private Boolean stPesquisaClinica;
	private String anvisaNumeroRegistro;
	private String anvisaProtocoloEstudo;
	private String anvisaProtocoloVersao;
	private String uuidRnds;
}
