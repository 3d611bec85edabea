/*
 * Each meta API request adds a metric to the MetricsRecorder singleton some time after its answer.
 * Once the count reaches the limit in metrics.flushCounter.limit, the recorder is flushed, by
 * default to the metrics service at ms.baseURL. Because recording lags the answer, tests wait with
 * fixed sleeps or poll with await. After each test the limit returns to 1000, ms.baseURL is
 * cleared and the recorder is emptied; the record-file test also swaps the flush strategy and puts
 * it back.
 */
package com.fendenor.irf.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.core.MetricsRecorder;
import com.fendenor.irf.core.metrics.IMetricFlushStrategy;
import com.fendenor.irf.core.metrics.SimpleCountMetricFlushStrategy;
import com.fendenor.irf.core.metrics.standin.MetricsServiceStandIn;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A8.1-A8.5: requests counted and flushed at the threshold to the metrics micro service stand-in
 * (the default) or to the T24 stand-in, the statistics of a date range, the base URL and the
 * threshold read and set.
 */
public class MetricsTest {

	private static final String META = "/api/v1.0.0/meta";
	private static final String LIMIT = "metrics.flushCounter.limit";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// the recorder is made on a request thread of the web application
		WebApp.get(META + "/rules");
	}

	@After
	public void restore() {
		System.clearProperty("ms.baseURL");
		System.setProperty(LIMIT, "1000");
		MetricsRecorder.getInstance().clearAllMetrics();
	}

	/** Empties the recorder once the last request's metric, recorded after its answer, is in. */
	private static MetricsRecorder emptyRecorder() throws InterruptedException {
		// 300 ms lets the metric of an earlier request arrive, so clearing leaves the recorder
		// empty.
		Thread.sleep(300);
		MetricsRecorder.getInstance().clearAllMetrics();
		return MetricsRecorder.getInstance();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, and returns quietly if the condition
		// never holds; the next assertion then fails.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void theBaseUrlIsReadAndSet() throws Exception {
		HttpResponse<String> set = WebApp.send("PUT", META + "/metrics/baseurl", null, "baseURL", "http://localhost:9/metrics");
		assertEquals(200, set.statusCode());
		HttpResponse<String> read = WebApp.get(META + "/metrics/baseurl");
		assertEquals("{\"header\":\"\",\"body\":{\"baseURL\":\"http://localhost:9/metrics\"}}", read.body());

		// An ftp URL is refused with 400, and the earlier http value stays in ms.baseURL.
		assertEquals(400, WebApp.send("PUT", META + "/metrics/baseurl", null, "baseURL", "ftp://localhost").statusCode());
		assertEquals("http://localhost:9/metrics", System.getProperty("ms.baseURL"));
	}

	@Test
	public void theThresholdIsReadAndSet() throws Exception {
		assertEquals(200, WebApp.send("PUT", META + "/metrics/flushcount?flushCount=7", null).statusCode());
		assertEquals("{\"header\":\"\",\"body\":{\"flushCounter\":7}}", WebApp.get(META + "/metrics/flushcount").body());

		// A count of 0 is refused, and LIMIT keeps 7.
		HttpResponse<String> invalid = WebApp.send("PUT", META + "/metrics/flushcount?flushCount=0", null);
		assertEquals(400, invalid.statusCode());
		assertTrue(invalid.body().contains("Invalid Flush Count"));
		assertEquals("7", System.getProperty(LIMIT));
	}

	@Test
	public void requestsAreFlushedToTheMetricsServiceAtTheThresholdAndItsStatisticsComeBack() throws Exception {
		int port = ((MetricsServiceStandIn) WebApp.bean("metricsServiceStandIn")).getPort();
		System.setProperty("ms.baseURL", "http://localhost:" + port + "/");
		// With limit 3, the first two calls stay in the recorder and the third triggers the flush.
		System.setProperty(LIMIT, "3");
		MetricsRecorder recorder = emptyRecorder();
		String today = LocalDate.now().toString();
		String statistics = META + "/metrics/statistics?fromDate=" + today + "&toDate=" + today;

		WebApp.get(META + "/security/principals");
		WebApp.get(META + "/security/principals");
		await(() -> recorder.getAllMetrics().size() == 2);
		// Gives a flush that should not happen time to show before the count is checked.
		Thread.sleep(100);
		// below the threshold: kept
		assertEquals(2, recorder.getAllMetrics().size());

		WebApp.get(META + "/security/principals");
		await(() -> recorder.getAllMetrics().isEmpty());
		HttpResponse<String> answer = WebApp.get(statistics);
		assertEquals(200, answer.statusCode());
		// targetCount 3 is the number of calls flushed for that operation today.
		assertTrue(answer.body(), answer.body().contains(
				"{\"operationId\":\"getSecurityPrincipals\",\"id\":\"IRIS-API\",\"targetCount\":\"3\",\"apiId\":\"/v1.0.0/meta/security/principals\"}"));
		String yesterday = LocalDate.now().minusDays(1).toString();
		// The same entry is absent for yesterday, so the range filters by date.
		assertFalse(WebApp.get(META + "/metrics/statistics?fromDate=" + yesterday + "&toDate=" + yesterday).body()
				.contains("getSecurityPrincipals"));
	}

	@Test
	public void statisticsNeedBothDates() throws Exception {
		HttpResponse<String> answer = WebApp.get(META + "/metrics/statistics?fromDate=2024-01-01");
		assertEquals(400, answer.statusCode());
		assertTrue(answer.body().contains("\"code\":\"METUS-00\""));
		assertTrue(answer.body().contains("Query Parameters toDate,fromDate missing."));
	}

	@Test
	public void withoutTheMetricsServiceRequestsAreFlushedToT24() throws Exception {
		Path record = Paths.get("stubs/t24-records/EB.USAGE.STATISTICS/API.txt");
		// Deleted first so await waits for the file that this test's flush writes.
		Files.deleteIfExists(record);
		MetricsRecorder recorder = emptyRecorder();
		IMetricFlushStrategy strategy = recorder.getFlushStrategy();
		// the strategy of the start without the bean metricflushstrategy (profile t24-metrics)
		recorder.setFlushStrategy(new SimpleCountMetricFlushStrategy());
		try {
			// With limit 2, the second /rules call flushes both metrics as one record with counts
			// of 2.
			System.setProperty(LIMIT, "2");
			WebApp.get(META + "/rules");
			WebApp.get(META + "/rules");
			await(() -> Files.exists(record));
			String fields = new String(Files.readAllBytes(record));
			assertTrue(fields, fields.contains("IN.API.ID:1:1=meta\nIN.OPER:1:1=getDeployedRules\nIN.URL.INFO:1:1=/v1.0.0/meta/rules\n"
					+ "IN.OPER.COUNT:1:1=2\nIN.API.COUNT:1:1=2"));
		} finally {
			System.setProperty(LIMIT, "1000");
			// its limit is static: read again from the property
			new SimpleCountMetricFlushStrategy().process(new LinkedList<>(), 0);
			// The original strategy is put back for the tests that follow.
			recorder.setFlushStrategy(strategy);
			Files.deleteIfExists(record);
		}
	}
}
