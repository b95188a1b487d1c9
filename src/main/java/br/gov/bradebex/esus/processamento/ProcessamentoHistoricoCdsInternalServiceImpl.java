/*
 * Turns single transport records into history rows and fills in missing fields on history headers.
 * processDto builds a context with the revision and trainee data, converts the stored bytes into a
 * transport object and sends it to processTransport. processTransport picks the save command by
 * the transport's runtime class. Known validation and conversion failures are recorded and
 * swallowed, and anything else is wrapped so the caller can record it. saveDadoProcessado writes
 * the outcome record that excludes a transport row from later runs. posProcessAtendLocal issues
 * one update per header.
 */
package br.gov.bradebex.esus.processamento;

import br.gov.bradebex.esus.annotation.SavesHistCdsQualifier;
import br.gov.bradebex.esus.command.save.SaveCommandHistoricoCds;
import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.exception.ProcessamentoHistoricoCdsException;
import br.gov.bradebex.esus.model.ProcessamentoHistoricoContext;
import br.gov.bradebex.esus.model.transport.processamento.ProcessamentoHistoricoCds;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbHistoricoCabecalho;
import br.gov.bradebex.esus.processamento.command.EstagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery;
import br.gov.bradebex.esus.sql.query.SQLContext;
import br.gov.bradebex.esus.sql.query.SQLUpdateWrapper;
import br.gov.bradebex.esus.transport.exception.Thrift2DtoConversionException;
import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.gov.bradebex.esus.util.cdi.CdiHelper;
import br.gov.bradebex.esus.util.cdi.WrappedInstance;
import br.gov.bradebex.esus.util.transport.TransportProcessorImpl;
import br.gov.bradebex.esus.util.transport.TransportValidationException;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.transmissao.DadoTransp;


import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessamentoHistoricoCdsInternalServiceImpl implements ProcessamentoHistoricoCdsService {

	private static final Logger log = LoggerFactory.getLogger(ProcessamentoHistoricoCdsInternalServiceImpl.class);

	@Autowired
	private DAO dao;
	@Autowired
	private TransportProcessorImpl processor;
	@Autowired
	private CdiHelper cdi;
	@Autowired
	private SQLContext sqlContext;
	@Autowired
	private EstagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery estagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery;

	@Override
	public void processDto(ProcessamentoDto dto) throws ProcessamentoHistoricoCdsException {
		ProcessamentoHistoricoContext context = new ProcessamentoHistoricoContext();
		context.setNumeroRevisao(dto.getNumeroRevisao());
		// Trainee data is looked up only for ESUS_PEC_ATENDIMENTO records, keyed by the form uuid;
		// other types leave it unset on the context.
		if (TipoDadoTranspEnum.ESUS_PEC_ATENDIMENTO.getId().equals(dto.getIdTipoDadoTransporte())) {
			context.setEstagiario(estagiarioHistoricoCabecalhoDtoByCoUnicoAtendimentoProfissionalQuery.execute(dto.getUuidFicha()));
		}

		try {
			Object transport = processor.processTransportMigrated(dto.asTransportProcessorRequestDto());
			// Origin type comes from the record; no professional attendance type is passed here.
			processTransport(transport, dto.getIdTipoOrigemDadoTransp(), null, context);
		} catch (TransportValidationException e) {
			saveDadoProcessado(dto.getIdDadoTransp(), "Erro de validação.");
			return;
		} catch (Thrift2DtoConversionException e) {
			saveDadoProcessado(dto.getIdDadoTransp(), "Erro na conversão do Thrift.");
			return;
		} catch (Exception e) {
			// Wrapped so the async service can record the error against this row and move on to
			// the next one.
			throw new ProcessamentoHistoricoCdsException("Erro inesperado no processamento do histórico.", e);
		}
		saveDadoProcessado(dto.getIdDadoTransp(), "Dado processado com sucesso.");
	}

	@Override
	public void processTransport(Object transport, Long idTipoOrigemDadoTransp, Long tipoAtendProfId, ProcessamentoHistoricoContext context) {
		WrappedInstance<SaveCommandHistoricoCds> wrappedInstance = null;
		try {
			// The qualifier carries the transport's runtime class, so each transport type reaches
			// the save command registered for that class.
			wrappedInstance = cdi.get(SaveCommandHistoricoCds.class, new Annotation[] { new SavesHistCdsQualifier(transport.getClass()) });
			wrappedInstance.getInstance().save(transport, idTipoOrigemDadoTransp, tipoAtendProfId, context);
		} finally {
			// Released in finally so the looked-up instance is freed even when save throws; null
			// if the lookup itself failed.
			if (wrappedInstance != null)
				wrappedInstance.release();
		}
	}

	@Override
	public void saveDadoProcessado(Long idDadoTransp, String mensagem) {
		ProcessamentoHistoricoCds processado = new ProcessamentoHistoricoCds();
		// A reference by id is enough to set the link without loading the transport row's data.
		processado.setDadoTransp(dao.getReference(DadoTransp.class, idDadoTransp));
		processado.setDataProcessamento(new Date());
		processado.setMensagem(mensagem);

		dao.persist(processado);
	}

	@Override
	public void posProcessAtendLocal(List<PosProcessDto> posProcessDtos) throws ProcessamentoHistoricoCdsException {
		for (PosProcessDto dto : posProcessDtos) {
			try {
				SQLUpdateWrapper updateQuery = sqlContext.update(QTbHistoricoCabecalho.tbHistoricoCabecalho);
				// The record id is only written when the join found one, so an existing value is
				// never overwritten with null.
				if (dto.getIdProntuario() != null) {
					updateQuery.set(QTbHistoricoCabecalho.tbHistoricoCabecalho.coProntuario, dto.getIdProntuario());
				}
				if (dto.getTipoApresentacao() == null) {
					// An unknown or null professional attendance type falls back to CONSULTA; a
					// known type whose mapping is null leaves the column unset.
					TipoAtendimentoProfissionalEnum tipoAtendProf = TipoAtendimentoProfissionalEnum.getById(dto.getTpAtendProf());
					HistoricoTipoAtendimentoOrigemEnum tipoApresentacaoByAtendProf = HistoricoTipoAtendimentoOrigemEnum.CONSULTA;
					if (tipoAtendProf != null) {
						tipoApresentacaoByAtendProf = HistoricoTipoAtendimentoOrigemEnum.getByTipoAtendimento(tipoAtendProf);
					}
					if (tipoApresentacaoByAtendProf != null) {
						// Stored as the enum ordinal, so reordering
						// HistoricoTipoAtendimentoOrigemEnum constants changes what these values
						// mean.
						updateQuery.set(QTbHistoricoCabecalho.tbHistoricoCabecalho.coTipoApresentacao, (long) tipoApresentacaoByAtendProf.ordinal());
					}
				}
				updateQuery.where(QTbHistoricoCabecalho.tbHistoricoCabecalho.coSeqHistoricoCabecalho.eq(dto.getIdHistoricoCabecalho()));
				updateQuery.execute();
			} catch (Exception e) {
				throw new ProcessamentoHistoricoCdsException("Erro inesperado no pós-processamento do histórico.", e);
			}
		}
	}

}
