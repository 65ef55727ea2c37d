/*
 * Stand-in for the maker's native library "SmartheartPreview" (libSmartheartPreview.so) that
 * SmartheartPreviewManager loads: the quality check's noise per lead and each lead's preview line.
 * Only the three functions SmartheartPreviewManager declares, with a plain measure of its own:
 * noise = mean distance of the samples from their 20 ms moving average, scaled by the sensitivity,
 * one digit per lead (0..9); preview = each lead reduced to 160 points (bin averages), scaled into
 * the 256-pixel bitmap height (the highest value at the top).
 */
#include <jni.h>
#include <stdlib.h>

#define PREVIEW_POINTS 160
#define PREVIEW_HEIGHT 256

static int lead_noise(const jint *s, int n, int sensitivity, int samplingRate, int v24bits)
{
	int half = samplingRate / 100, i, k;
	double sum = 0, unit = v24bits ? 2560.0 : 10.0, noise;

	if (n == 0)
		return 0;
	for (i = 0; i < n; i++) {
		double avg = 0;
		int c = 0;
		for (k = i - half; k <= i + half; k++)
			if (k >= 0 && k < n) {
				avg += s[k];
				c++;
			}
		avg = s[i] - avg / c;
		sum += avg < 0 ? -avg : avg;
	}
	noise = sum / n * sensitivity / unit;
	return noise >= 9 ? 9 : (int) noise;
}

static void lead_preview(const jint *s, int n, jshort *out)
{
	double pts[PREVIEW_POINTS], min = 0, max = 0;
	int p, i;

	for (p = 0; p < PREVIEW_POINTS; p++) {
		int from = (int) ((long long) p * n / PREVIEW_POINTS), to = (int) ((long long) (p + 1) * n / PREVIEW_POINTS);
		double sum = 0;
		if (to <= from)
			to = from + 1;
		for (i = from; i < to && i < n; i++)
			sum += s[i];
		pts[p] = n == 0 ? 0 : sum / (i - from);
		if (p == 0 || pts[p] < min)
			min = pts[p];
		if (p == 0 || pts[p] > max)
			max = pts[p];
	}
	for (p = 0; p < PREVIEW_POINTS; p++)
		out[p] = max == min ? PREVIEW_HEIGHT / 2 : (jshort) ((max - pts[p]) * (PREVIEW_HEIGHT - 1) / (max - min));
}

JNIEXPORT jfloat JNICALL Java_com_welremex_Smartheart_SmartheartPreviewManager_nativeGetSmartheartNoiseDllVersion(JNIEnv *env, jobject self)
{
	return 1.0f;
}

JNIEXPORT jintArray JNICALL Java_com_welremex_Smartheart_SmartheartPreviewManager_nativeRunNoiseAlgorithm(JNIEnv *env, jobject self,
		jobjectArray ecgData, jobjectArray outputEcgData, jint sensitivity, jint samplingRate, jboolean v24bits)
{
	int leads = (*env)->GetArrayLength(env, ecgData), outLeads = (*env)->GetArrayLength(env, outputEcgData), lead;
	jint *noise = calloc(leads ? leads : 1, sizeof(jint));
	jintArray result = (*env)->NewIntArray(env, leads);

	for (lead = 0; lead < leads; lead++) {
		jintArray row = (*env)->GetObjectArrayElement(env, ecgData, lead);
		int n = (*env)->GetArrayLength(env, row);
		jint *s = (*env)->GetIntArrayElements(env, row, NULL);
		noise[lead] = lead_noise(s, n, sensitivity, samplingRate, v24bits);
		if (lead < outLeads) {
			jshortArray outRow = (*env)->GetObjectArrayElement(env, outputEcgData, lead);
			jshort out[PREVIEW_POINTS];
			int len = (*env)->GetArrayLength(env, outRow);
			lead_preview(s, n, out);
			(*env)->SetShortArrayRegion(env, outRow, 0, len < PREVIEW_POINTS ? len : PREVIEW_POINTS, out);
			(*env)->DeleteLocalRef(env, outRow);
		}
		(*env)->ReleaseIntArrayElements(env, row, s, JNI_ABORT);
		(*env)->DeleteLocalRef(env, row);
	}
	(*env)->SetIntArrayRegion(env, result, 0, leads, noise);
	free(noise);
	return result;
}

/* the same computation once on fixed synthetic input: nine leads, 10 s at 500 Hz */
JNIEXPORT void JNICALL Java_com_welremex_Smartheart_SmartheartPreviewManager_nativeCheckSmartheartPreviewPerformance(JNIEnv *env, jobject self)
{
	enum { N = 5000 };
	static jint s[N];
	jshort out[PREVIEW_POINTS];
	volatile int sink = 0;
	unsigned int seed = 1;
	int lead, i;

	for (lead = 0; lead < 9; lead++) {
		for (i = 0; i < N; i++) {
			seed = seed * 1103515245u + 12345u;
			int t = i * (lead + 1) % 500;
			s[i] = (t < 250 ? t : 500 - t) * 8 + (int) (seed >> 16) % 50;
		}
		sink += lead_noise(s, N, 1, 500, 0);
		lead_preview(s, N, out);
		sink += out[0];
	}
}
