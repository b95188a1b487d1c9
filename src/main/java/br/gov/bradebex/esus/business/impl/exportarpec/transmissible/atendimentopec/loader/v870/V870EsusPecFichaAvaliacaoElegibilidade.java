/*
 * Builds the eligibility-evaluation record for export from one professional attendance. It first
 * queries the home-care row tied to that attendance through the injected DAO. It then fills a new
 * transport in order: header and record identity, citizen data, an optional address block,
 * caregiver and nationality fields, and last the evaluation conclusion. The two private helpers
 * turn the home-care entity's question and reason lists into lists of ids. The DAO set by the
 * constructor is the only state kept between calls.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EnderecoLocalPermanenciaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoElegivel;
import br.gov.bradebex.esus.model.atencaodomiciliar.TipoMotivoInegibilidade;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.enums.AtencaoDomiciliarModalidadeDbEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.cidadao.JustificativaNaoPossuiCpf;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.CuidadorDbEnum;

import java.util.ArrayList;
import java.util.List;

public class V870EsusPecFichaAvaliacaoElegibilidade {

    /**
     * Source of the query factory used to find the home-care row; it is set once by the
     * constructor.
     */
    private DAO dao;

    public FichaAvaliacaoElegibilidadeTransport getFichaAvaliacao(AtendimentoProfissional atendimentoProfissional,
                                                                  Cidadao cidadao, VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
        // Looks up the home-care row whose attendance id matches. The code below reads the result
        // without a null check, so a matching row must exist for the attendance.
        AtendimentoProfissionalAtencaoDomiciliar adEntity = dao.queryFactory()
                .selectFrom(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
                .where(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar.atendimentoProfissional().id.eq(atendimentoProfissional.getId()))
                .fetchOne();

        FichaAvaliacaoElegibilidadeTransport elegibilidadeTransport = new FichaAvaliacaoElegibilidadeTransport();

        elegibilidadeTransport.setHeaderTransport(variasLotacoesHeaderTransport);
        // The record uuid reuses the attendance uuid, which ties the exported record to its source
        // attendance.
        elegibilidadeTransport.setUuidFicha(atendimentoProfissional.getUuid());
        elegibilidadeTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        // The shift is derived from the start time; when no shift matches, turno is left unset
        // rather than given a default.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            elegibilidadeTransport.setTurno(turno.getId());
        }

        // Seção do cidadão
        elegibilidadeTransport.setCnsCidadao(cidadao.getCns());
        elegibilidadeTransport.setCpfCidadao(cidadao.getCpf());
        elegibilidadeTransport.setStCidadaoNaoPossuiCpf(cidadao.getStNaoPossuiCpf());

        JustificativaNaoPossuiCpf justificativaNaoPossuiCpf = cidadao.getJustificativaNaoPossuiCpf();
        // A citizen with no justification gets a null id instead of failing.
        Long justificativaId = justificativaNaoPossuiCpf != null ? justificativaNaoPossuiCpf.getId() : null;
        elegibilidadeTransport.setJustificativaCidadaoNaoPossuiCpf(justificativaId);
        elegibilidadeTransport.setDataNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        // The sex id is computed from both the recorded sex and the gender identity, not from sex
        // alone.
        elegibilidadeTransport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(
                cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
        elegibilidadeTransport.setNumeroNisPisPasep(cidadao.getNisPisPasep());

        // Each optional lookup here (ethnicity, race and colour, birth country) is copied as its
        // id only when present; absent ones stay unset.
        if (cidadao.getEtnia() != null) {
            elegibilidadeTransport.setEtnia(cidadao.getEtnia().getId());
        }

        elegibilidadeTransport.setNomeCidadao(cidadao.getNome());
        elegibilidadeTransport.setNomeSocialCidadao(cidadao.getNomeSocial());

        if (cidadao.getRacaCor() != null) {
            elegibilidadeTransport.setRacaCorCidadao(cidadao.getRacaCor().getId());
        }

        elegibilidadeTransport.setNomeMaeCidadao(cidadao.getNomeMae());
        elegibilidadeTransport.setNomePaiCidadao(cidadao.getNomePai());
        elegibilidadeTransport.setDesconheceNomeMae(cidadao.getDesconheceNomeMae());
        elegibilidadeTransport.setDesconheceNomePai(cidadao.getDesconheceNomePai());

        if (cidadao.getPaisNascimento() != null) {
            elegibilidadeTransport.setPaisNascimento(cidadao.getPaisNascimento().getId());
        }

        elegibilidadeTransport.setEmailCidadao(cidadao.getEmail());

        // Seção endereço
        if(!cidadao.isEnderecoEmpty()) {
            // This block is built only when the citizen's address is not empty; otherwise the
            // transport carries no address at all.
            EnderecoLocalPermanenciaTransport enderecoTransport = new EnderecoLocalPermanenciaTransport();

            if (cidadao.getEndereco().getTipoLogradouro() != null) {
                enderecoTransport.setTipoLogradouroNumeroDne(cidadao.getEndereco().getTipoLogradouro().getDne());
            }
            enderecoTransport.setNomeLogradouro(cidadao.getEndereco().getLogradouro());
            enderecoTransport.setNumero(cidadao.getEndereco().getNumero());
            enderecoTransport.setStSemNumero(cidadao.getEndereco().getSemNumero());            enderecoTransport.setComplemento(cidadao.getEndereco().getComplemento());
            enderecoTransport.setBairro(cidadao.getEndereco().getBairro());
            enderecoTransport.setPontoReferencia(cidadao.getEndereco().getPontoReferencia());

            Localidade municipio = cidadao.getEndereco().getMunicipio();
            if (municipio != null) {
                enderecoTransport.setCodigoIbgeMunicipio(municipio.getIbge());
                // The municipality supplies both the IBGE code and its state's DNE number; with no
                // municipality, both stay unset.
                enderecoTransport.setNumeroDneUf(municipio.getUf().getNumeroDne());
            }

            enderecoTransport.setCep(cidadao.getEndereco().getCep());
            // The phone numbers come from the citizen rather than the address, yet travel inside
            // the address block, so they are dropped whenever the address is empty.
            enderecoTransport.setTelefoneResidencia(cidadao.getTelefoneResidencial());
            enderecoTransport.setTelefoneContato(cidadao.getTelefoneContato());

            elegibilidadeTransport.setEndereco(enderecoTransport);
        }


        if (cidadao.getTipoCuidador() != null) {
            elegibilidadeTransport.setCuidadorCidadao(cidadao.getTipoCuidador().getId());
        }

        elegibilidadeTransport.setCnsCuidador(cidadao.getNuCNSCuidador());

        // This runs after the caregiver type is copied, so the no-caregiver flag wins. For
        // example, a recorded type together with a true flag exports the NAO_POSSUI id.
        if (cidadao.getNaoPossuiCuidador() != null && cidadao.getNaoPossuiCuidador()) {
            elegibilidadeTransport.setCuidadorCidadao(CuidadorDbEnum.NAO_POSSUI.getId());
        }

        elegibilidadeTransport.setDtEntradaBrasil(cidadao.getDataEntradaBrasil());
        elegibilidadeTransport.setDtNaturalizacao(cidadao.getDataNaturalizacao());
        elegibilidadeTransport.setPortariaNaturalizacao(cidadao.getPortariaNaturalizacao());

        if (cidadao.getNacionalidade() != null) {
            elegibilidadeTransport.setNacionalidadeCidadao(cidadao.getNacionalidade().getId());
        }

        if (cidadao.getLocalidadeNascimento() != null) {
            elegibilidadeTransport.setCodigoIbgeMunicipioNascimento(cidadao.getLocalidadeNascimento().getIbge());
        }

        // Seção de Avaliação de Elegibilidade
        if (adEntity.getOrigem() != null)
            elegibilidadeTransport.setAtencaoDomiciliarProcedencia(adEntity.getOrigem().getId());

        // Evaluated conditions keep only active questions that have a present situation.
        elegibilidadeTransport.setCondicoesAvaliadas(getSituacoesPresentes(adEntity.getQuestoesElegibilidade()));

        // Each CID-10 diagnosis is exported as its code string, and only when present.
        if (adEntity.getCid10Principal() != null)
            elegibilidadeTransport.setCid10Principal(adEntity.getCid10Principal().getCodigoCid10());

        if (adEntity.getCid10Secundario1() != null)
            elegibilidadeTransport.setCid10SecundarioUm(adEntity.getCid10Secundario1().getCodigoCid10());

        if (adEntity.getCid10Secundario2() != null)
            elegibilidadeTransport.setCid10SecundarioDois(adEntity.getCid10Secundario2().getCodigoCid10());

        if (adEntity.getModalidade() != null)
            elegibilidadeTransport.setAtencaoDomiciliarModalidade(adEntity.getModalidade().getId());

        // Eligible records carry only a destination type, if one is set. Ineligible ones carry the
        // list of reasons instead, so at most one of the two conclusion fields is filled.
        if (adEntity.getElegivel()) {
            TipoElegivel tipoElegivel = adEntity.getTipoElegivel();
            if (tipoElegivel != null)
                elegibilidadeTransport.setConclusaoDestinoElegivel(tipoElegivel.getId());
        } else {
            elegibilidadeTransport.setConclusaoDestinoInelegivel(getInelegivel(adEntity.getMotivosInegibilidade()));
            // For ineligible results the modality is forced to INELEGIVEL, replacing any modality
            // copied above.
            elegibilidadeTransport.setAtencaoDomiciliarModalidade(AtencaoDomiciliarModalidadeDbEnum.INELEGIVEL.getId());
        }

        return elegibilidadeTransport;
    }

    /**
     * Maps ineligibility reasons to their ids in list order, skipping null entries; an empty list
     * gives an empty result.
     */
    private List<Long> getInelegivel(List<TipoMotivoInegibilidade> motivosInegibilidade) {
        List<Long> inelegiveis = new ArrayList<>();

        for (TipoMotivoInegibilidade inelegivel : motivosInegibilidade) {
            if(inelegivel!=null) {
                inelegiveis.add(inelegivel.getId());
            }
        }
        return inelegiveis;
    }

    /**
     * Collects the present-situation value of each question with status 1 and a non-null value, in
     * list order. For example, statuses 1, 0, 1 with values 5, 7, null give [5].
     */
    private List<Long> getSituacoesPresentes(List<AtendimentoProfissionalAtencaoDomiciliarQuestao> list) {
        List<Long> situacoes = new ArrayList<>();

        // Apenas questões com status 1 (ativas)
        for (AtendimentoProfissionalAtencaoDomiciliarQuestao questao : list) {
            if (questao.getStatus().intValue() == 1 && questao.getSituacaoPresente() != null) {
                situacoes.add(questao.getSituacaoPresente());
            }
        }
        return situacoes;
    }

    /**
     * Takes the DAO used for every lookup; nothing else is configured.
     */
    public V870EsusPecFichaAvaliacaoElegibilidade(DAO dao){
        this.dao=dao;
    }

}
