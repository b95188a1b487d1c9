/*
 * Gathers one professional attendance's header, citizen identification and uuids, with one slot
 * per form type that stays null until set. EsusPecAtendimentoTransport2Thrift passes the whole
 * object through ThriftPropertyConverter. As a result, each property is copied only into a thrift
 * field of the same name, and nested forms are converted recursively. Renaming a property
 * therefore drops it from the message without any error. V860EsusPecAtendimentoTransport extends
 * this type unchanged.
 */
package br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec;

import br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar.FichaAtendimentoDomiciliarMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico.FichaAtendimentoOdontologicoMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia.FichaComplementarZikaMicrocefaliaTransport;
import br.gov.bradebex.esus.cds.transport.dto.consumoalimentar.FichaConsumoAlimentarTransport;
import br.gov.bradebex.esus.cds.transport.dto.vacinacao.FichaVacinacaoMasterTransport;
import br.gov.bradebex.esus.cds.v630.dto.procedimento.V630FichaProcedimentoMasterTransport;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One professional attendance with the forms it makes, as sent to the central server (layout 8.7.0 and up).
 */
@Getter
@Setter
public class EsusPecAtendimentoTransport {

	/**
	 * This is a single-professional header, while the individual, dental and home-care forms each
	 * carry their own VariasLotacoesHeaderTransport.
	 */
	private UnicaLotacaoHeaderTransport header;
	private String cnsCidadao;
	private String cpfCidadao;
	/**
	 * Through the converter this Date becomes epoch milliseconds, so a value one day after the
	 * epoch becomes 86400000.
	 */
	private Date dtNascimentoCidadao;
	private String nomeCidadao;
	private Long sexoCidadao;
	private String ibgeNascimento;
	private String nomeMaeCidadao;
	private String uuidAtendimento;
	private String uuidAtendimentoProfissional;
	private Long tipoAtendProfId;
	private FichaAtendimentoIndividualMasterTransport fichaAtendimentoIndividual;
	private FichaAtendimentoOdontologicoMasterTransport fichaAtendimentoOdontologico;
	private FichaAtendimentoDomiciliarMasterTransport fichaAtendimentoDomiciliar;
	private AtendimentoDomiciliarAndroidInfoTransport adAndroid;
	private FichaAvaliacaoElegibilidadeTransport fichaAvaliacaoElegibilidade;
	private V630FichaProcedimentoMasterTransport fichaProcedimentos;
	private FichaVacinacaoMasterTransport fichaVacinacao;
	private FichaComplementarZikaMicrocefaliaTransport fichaComplementarZikaMicrocefalia;
	private FichaConsumoAlimentarTransport fichaConsumoAlimentar;
}
