/*
 * Runs the CDS history build in three phases, one after another: process(), posProcess() and
 * concatenar(). process() pages through transport rows that have no processing record and hands
 * each to ProcessamentoHistoricoCdsService.processDto. It saves an error record for any row that
 * throws, so the run always moves on to the next row. posProcess() pages through local-origin
 * history headers that lack a record id or presentation type and fills them in batches.
 * concatenar() then walks the attendance dates in one-month windows. The Future is true only if
 * both later phases finish, and processCds.processFinished() runs however start() ends.
 */
package br.gov.bradebex.esus.processamento;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.enums.OrigemDadosEnum;
import br.gov.bradebex.esus.exception.ProcessamentoHistoricoCdsException;
import br.gov.bradebex.esus.historico.ConcatenacaoHistoricoCdsService;
import br.gov.bradebex.esus.model.transport.processamento.q4.QProcessamentoHistoricoCds;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbAtend;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbAtendProf;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbHistoricoCabecalho;
import br.gov.bradebex.esus.persistence.querydslsql.meta.q4.QTbProntuario;
import br.gov.bradebex.esus.sql.query.SQLContext;
import br.gov.bradebex.esus.util.MinMaxPagination;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.transmissao.q4.QDadoTransp;
import br.ufsc.bridge.querydsl.selection.Select;

import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.sql.SQLQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessamentoHistoricoCdsAsyncServiceImpl implements ProcessamentoHistoricoCdsAsyncService {

	private static final Logger log = LoggerFactory.getLogger(ProcessamentoHistoricoCdsAsyncServiceImpl.class);

	/**
	 * Width of the transport-id window queried per page in process().
	 */
	public static final Integer PROCESSAMENTO_BATCH_SIZE = 2000;

	/**
	 * Width of the header-id window per page in posProcess(); each page becomes one update batch.
	 */
	public static final Integer POS_PROCESSAMENTO_BATCH_SIZE = 24000;

	@Autowired
	private DAO dao;
	@Autowired
	private SQLContext sqlContext;
	@Autowired
	private ProcessamentoHistoricoCdsService processamentoService;
	@Autowired
	private ConcatenacaoHistoricoCdsService concatenacaoService;
	@Autowired
	private DadoTransportProcessStartHistoricoCds processCds;

	@Override
	@Asynchronous
	public Future<Boolean> start() {
		// The phases share no state in this class; each later phase reads back from the database
		// what the earlier one wrote.
		try {
			StopWatch stopWatch = new StopWatch();
			stopWatch.start();

			process();
			boolean posProcessado = posProcess();
			// concatenar() still runs when posProcess() returned false; only the combined Future
			// result reflects the failure.
			boolean concatenado = concatenar();

			stopWatch.stop();
			log.info("Processamento do cds no histórico finalizado em {}", stopWatch);
			return new AsyncResult<>(posProcessado && concatenado);
		} finally {
			// In finally so the completion signal is sent even if a phase throws past its own
			// catch blocks, for example while fetching min/max ids.
			processCds.processFinished();
		}
	}

	private void process() {
		NumberPath<Long> id = QDadoTransp.dadoTransp.id;
		// Passing null bounds skips the id filter, so the aggregate covers every pending row; with
		// no pending rows both min and max come back null.
		Tuple tuple = getQueryProcess(null, null).select(id.min(), id.max()).fetchOne();
		// The page windows are built from the pending id range and the batch size, and each page's
		// from..to feeds the between filter in getQueryProcess.
		MinMaxPagination paginator = new MinMaxPagination(tuple.get(id.min()), tuple.get(id.max()), PROCESSAMENTO_BATCH_SIZE, true);
		for (MinMaxPagination.FromTo page : paginator) {
			// The query is re-run per page with the same filters, so rows marked processed on
			// earlier pages are already excluded.
			for (ProcessamentoDto dto : getQueryProcess(page.from, page.to).select(getDtoSelection()).fetch()) {
				try {
					processamentoService.processDto(dto);
				} catch (ProcessamentoHistoricoCdsException e) {
					log.error(e.getMessage(), e);

					String errorDadoProcessadoMessage = e.getMessage() + " ID: " + dto.getIdDadoTransp() + " - Page from..to: " + page.from + ".." + page.to;
					// Recording the failure creates the processing record, so this transport row
					// drops out of later runs instead of being retried.
					processamentoService.saveDadoProcessado(dto.getIdDadoTransp(), errorDadoProcessadoMessage);
				} catch (Exception e) {
					String exceptionMessage = "Erro inesperado que impossibilita a continuação do processamento do histórico.";
					log.error(exceptionMessage, e);

					String errorDadoProcessadoMessage = exceptionMessage + " ID: " + dto.getIdDadoTransp() + " - Page from..to: " + page.from + ".." + page.to;
					processamentoService.saveDadoProcessado(dto.getIdDadoTransp(), errorDadoProcessadoMessage);
				}
			}
		}
	}

	/**
	 * Right join plus "processamento.id is null" keeps only transport rows with no processing
	 * record yet, i.e. not yet handled.
	 */
	private JPAQuery<?> getQueryProcess(Long minId, Long maxId) {
		QProcessamentoHistoricoCds processamento = QProcessamentoHistoricoCds.processamentoHistoricoCds;
		QDadoTransp qDadoTransp = QDadoTransp.dadoTransp;
		JPAQuery<?> query = dao.queryFactory().query().from(processamento);
		query.rightJoin(processamento.dadoTransp(), qDadoTransp);
		// Transport types 2, 3 and 15 are never processed here.
		query.where(qDadoTransp.tipoDadoTransporte().id.notIn(2L, 3L, 15L));
		// Null cancelado counts as not cancelled.
		query.where(qDadoTransp.cancelado.isFalse().or(qDadoTransp.cancelado.isNull()));
		query.where(processamento.id.isNull());
		// maxId is only read when minId is set; callers pass both or neither.
		if (minId != null) {
			query.where(qDadoTransp.id.between(minId, maxId));
		}
		return query;
	}

	/**
	 * Maps transport columns onto the same-named ProcessamentoDto fields through the generated
	 * MProcessamentoDto metadata; idProcessamentoDomCid is not mapped.
	 */
	private Select<ProcessamentoDto> getDtoSelection() {
		MProcessamentoDto meta = MProcessamentoDto.meta;
		Select<ProcessamentoDto> select = new Select<>(ProcessamentoDto.class);
		select.as(QDadoTransp.dadoTransp.id, meta.idDadoTransp);
		select.as(QDadoTransp.dadoTransp.tipoDadoTransporte().id, meta.idTipoDadoTransporte);
		select.as(QDadoTransp.dadoTransp.dadoSerializado, meta.dadoSerializado);
		select.as(QDadoTransp.dadoTransp.validado, meta.validado);
		select.as(QDadoTransp.dadoTransp.versao, meta.versao);
		select.as(QDadoTransp.dadoTransp.tipoOrigemDadoTransp().id, meta.idTipoOrigemDadoTransp);
		select.as(QDadoTransp.dadoTransp.uuidFicha, meta.uuidFicha);
		select.as(QDadoTransp.dadoTransp.revisao, meta.numeroRevisao);
		return select;
	}

	/**
	 * Fetches the id of every matching header to find the first and last. A
	 * ProcessamentoHistoricoCdsException skips only its page. Any other exception ends the phase
	 * before the timing log and returns false.
	 */
	private boolean posProcess() {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		NumberPath<Long> id = QTbHistoricoCabecalho.tbHistoricoCabecalho.coSeqHistoricoCabecalho;
		// Ordered ascending by getQueryPosProcess, so the first and last elements are the lowest
		// and highest matching ids.
		List<Long> ids = getQueryPosProcess().select(id).fetch();
		boolean emptyResult = ids.isEmpty();
		Long min = emptyResult ? null : ids.get(0);
		Long max = emptyResult ? null : ids.get(ids.size() - 1);
		MinMaxPagination paginator = new MinMaxPagination(min, max, POS_PROCESSAMENTO_BATCH_SIZE, true);
		for (MinMaxPagination.FromTo page : paginator) {

			try {
				// Each page re-applies the same filter plus the id window, so headers fixed by
				// earlier pages no longer match.
				processamentoService.posProcessAtendLocal(getBatchPosProcess(page.from, page.to));
			} catch (ProcessamentoHistoricoCdsException e) {
				log.error("Erro inesperado no pós-processamento de um batch do histórico. ID from: " + page.from + " ID to: " + page.to, e);
			} catch (Exception e) {
				log.error("Erro inesperado que impossibilita a continuação do pós-processamento do histórico. ID from: " + page.from + " ID to: " + page.to, e);
				return false;
			}
		}

		stopWatch.stop();
		log.info("Pós processamento do histórico finalizado em {} milisegundos", stopWatch);
		return true;
	}

	private SQLQuery<?> getQueryPosProcess() {
		SQLQuery<?> query = sqlContext.newQuery().from(QTbHistoricoCabecalho.tbHistoricoCabecalho);
		query.where(getWherePosProcess());
		query.orderBy(QTbHistoricoCabecalho.tbHistoricoCabecalho.coSeqHistoricoCabecalho.asc());
		return query;
	}

	/**
	 * Inner joins header to professional attendance by unique record id, then to attendance and
	 * record; headers without a full chain are left out of the batch.
	 */
	private List<PosProcessDto> getBatchPosProcess(Long from, Long to) {
		MPosProcessDto meta = MPosProcessDto.meta;
		Select<PosProcessDto> select = new Select<>(PosProcessDto.class);
		select.as(QTbHistoricoCabecalho.tbHistoricoCabecalho.coSeqHistoricoCabecalho, meta.idHistoricoCabecalho);
		select.as(QTbProntuario.tbProntuario.coSeqProntuario, meta.idProntuario);
		select.as(QTbHistoricoCabecalho.tbHistoricoCabecalho.coTipoApresentacao, meta.tipoApresentacao);
		select.as(QTbAtendProf.tbAtendProf.tpAtendProf, meta.tpAtendProf);

		SQLQuery<PosProcessDto> query = sqlContext.newQuery().from(QTbHistoricoCabecalho.tbHistoricoCabecalho).select(select);
		query.join(QTbAtendProf.tbAtendProf)
				.on(QTbAtendProf.tbAtendProf.coUnicoAtendProf.eq(QTbHistoricoCabecalho.tbHistoricoCabecalho.coUnicoRegistro))
				.join(QTbAtend.tbAtend)
				.on(QTbAtend.tbAtend.coSeqAtend.eq(QTbAtendProf.tbAtendProf.coAtend))
				.join(QTbProntuario.tbProntuario)
				.on(QTbProntuario.tbProntuario.coSeqProntuario.eq(QTbAtend.tbAtend.coProntuario));

		// A fresh builder is returned on every call, so adding the id range here leaves the shared
		// filter in getQueryPosProcess untouched.
		BooleanBuilder where = getWherePosProcess();
		where.and(QTbHistoricoCabecalho.tbHistoricoCabecalho.coSeqHistoricoCabecalho.between(from, to));
		query.where(where);

		return query.fetch();
	}

	private BooleanBuilder getWherePosProcess() {
		// BooleanBuilder combines left to right, giving (record is null OR presentation type is
		// null) AND origin is local; reordering these calls changes the grouping.
		BooleanBuilder where = new BooleanBuilder();
		where.and(QTbHistoricoCabecalho.tbHistoricoCabecalho.coProntuario.isNull());
		where.or(QTbHistoricoCabecalho.tbHistoricoCabecalho.coTipoApresentacao.isNull());
		where.and(QTbHistoricoCabecalho.tbHistoricoCabecalho.coOrigemAtendimento.in(OrigemDadosEnum.getLocalIdList()));
		return where;
	}

	/**
	 * Steps from the normalized earliest dtAtendimento to the normalized latest, capped at the
	 * current time. Form ids concatenated in earlier windows are passed on to every later window. A
	 * ProcessamentoHistoricoCdsException skips only its window; any other exception ends the phase
	 * and returns false.
	 */
	private boolean concatenar() {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();

		// Grows across windows and is passed to every concatenacaoService.concatenar call, so
		// later windows see form ids concatenated earlier.
		List<Long> fichasConcatenadasProcessamentoAtual = new ArrayList<>();
		List<Timestamp> minQueryResult = sqlContext.newQuery().from(QTbHistoricoCabecalho.tbHistoricoCabecalho)
				.select(QTbHistoricoCabecalho.tbHistoricoCabecalho.dtAtendimento.min()).fetch();
		// The MIN aggregate yields null when the header table is empty; the whole phase is then
		// skipped and still returns true.
		if (CollectionUtils.isNotEmpty(minQueryResult) && minQueryResult.get(0) != null) {
			Timestamp startInterval = new Timestamp(EsusDataUtil.normalizeTime(minQueryResult.get(0), true).getTime());
			Timestamp maxDate = new Timestamp(EsusDataUtil.normalizeTime(sqlContext.newQuery().from(QTbHistoricoCabecalho.tbHistoricoCabecalho)
					.select(QTbHistoricoCabecalho.tbHistoricoCabecalho.dtAtendimento.max()).fetch().get(0), false).getTime());
			// An attendance date in the future is capped to the normalized current time, so
			// windows never start past now.
			Date currentTime = Calendar.getInstance().getTime();
			if (maxDate.after(currentTime)) {
				maxDate = new Timestamp(EsusDataUtil.normalizeTime(currentTime, false).getTime());
			}

			// Example: start Jan 1 and max Mar 15 give windows Jan 1–Feb 1, Feb 1–Mar 1 and Mar
			// 1–Apr 1; then start becomes Apr 1, past the max, and the loop ends. The do-while
			// runs at least one window.
			do {
				Calendar cal = Calendar.getInstance();
				cal.setTime(startInterval);
				cal.add(Calendar.MONTH, 1);
				Timestamp endInterval = new Timestamp(cal.getTime().getTime());
				try {
					List<Long> fichasConcatenadasBatchAtual = concatenacaoService.concatenar(fichasConcatenadasProcessamentoAtual, startInterval, endInterval);
					fichasConcatenadasProcessamentoAtual.addAll(fichasConcatenadasBatchAtual);
				} catch (ProcessamentoHistoricoCdsException e) {
					log.error(e.getMessage(), e);
				} catch (Exception e) {
					log.error("Erro inesperado que impossibilita a continuação da concatenação do histórico.", e);
					return false;
				}
				// Advances even when the window failed, so a bad month is skipped rather than
				// retried forever.
				startInterval = endInterval;
			} while (startInterval.compareTo(maxDate) <= 0);
		}

		stopWatch.stop();
		log.info("Concatenação finalizada em {}", stopWatch);
		return true;
	}
}
