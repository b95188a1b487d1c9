/*
 * Holds one citizen's eligibility evaluation as a single flat object: header, identification and
 * registry data, address, caregiver, evaluated conditions, cid10 codes and the conclusion. Only
 * headerTransport and uuidFicha carry constraints; every other field may be null. An eligible
 * conclusion is a single code, while an ineligible one is a list of codes.
 */
package br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade;

import br.gov.bradebex.esus.cds.transport.dto.common.EnderecoLocalPermanenciaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaAvaliacaoElegibilidadeTransport {

	@Valid
	@NotNull
	private VariasLotacoesHeaderTransport headerTransport;
	@NotBlank
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	private Boolean stCidadaoNaoPossuiCpf;
	private Long justificativaCidadaoNaoPossuiCpf;
	private Date dataNascimentoCidadao;
	private Long sexoCidadao;
	private String numeroNisPisPasep;
	private Long etnia;
	private String nomeCidadao;
	private String nomeSocialCidadao;
	private Long racaCorCidadao;
	private String nomeMaeCidadao;
	private String nomePaiCidadao;
	private Boolean desconheceNomeMae;
	private Boolean desconheceNomePai;
	private Long paisNascimento;
	private String emailCidadao;
	private EnderecoLocalPermanenciaTransport endereco;
	private Long cuidadorCidadao;
	private String cnsCuidador;
	private Date dtEntradaBrasil;
	private Date dtNaturalizacao;
	private String portariaNaturalizacao;
	private Long nacionalidadeCidadao;
	private String codigoIbgeMunicipioNascimento;
	private Long atencaoDomiciliarProcedencia;
	private List<Long> condicoesAvaliadas;
	private String cid10Principal;
	private String cid10SecundarioUm;
	private String cid10SecundarioDois;
	private Long atencaoDomiciliarModalidade;
	private Long conclusaoDestinoElegivel;
	private List<Long> conclusaoDestinoInelegivel;
}
