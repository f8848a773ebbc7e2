/*
 * CCDrawingPrimitives: points, lines, polygons, circles and Bezier curves in the current colour
 * (glColor4ub/glColor4f), in points scaled by scaleFactor to pixels. Texture and colour arrays
 * are switched off for the draw and switched on again after it, as every other node expects.
 */
#include <math.h>
#include <stdlib.h>
#include "cocos2d.h"

static void beginDraw(void)
{
	glDisable(GL_TEXTURE_2D);
	glDisableClientState(GL_TEXTURE_COORD_ARRAY);
	glDisableClientState(GL_COLOR_ARRAY);
}

static void endDraw(void)
{
	glEnableClientState(GL_COLOR_ARRAY);
	glEnableClientState(GL_TEXTURE_COORD_ARRAY);
	glEnable(GL_TEXTURE_2D);
}

static void drawVertices(GLenum mode, const ccVertex2F *vertices, GLsizei count)
{
	beginDraw();
	glVertexPointer(2, GL_FLOAT, 0, vertices);
	glDrawArrays(mode, 0, count);
	endDraw();
}

/* the first count CGPoints of points, scaled; NULL if one of them is null or missing (for a
   missing one, the index exception is pending) */
static ccVertex2F *pointVertices(JNIEnv *env, jobjectArray points, jint count, jfloat scale)
{
	static jfieldID x, y;
	if (!x) {
		jclass point = (*env)->FindClass(env, "com/hg/android/CoreGraphics/CGGeometry$CGPoint");
		x = (*env)->GetFieldID(env, point, "x", "F");
		y = (*env)->GetFieldID(env, point, "y", "F");
	}
	ccVertex2F *vertices = malloc(sizeof(ccVertex2F) * (count > 0 ? count : 1));
	for (jint i = 0; i < count; i++) {
		jobject p = (*env)->GetObjectArrayElement(env, points, i);
		if (!p) {
			free(vertices);
			return NULL;
		}
		vertices[i].x = (*env)->GetFloatField(env, p, x) * scale;
		vertices[i].y = (*env)->GetFloatField(env, p, y) * scale;
		(*env)->DeleteLocalRef(env, p);
	}
	return vertices;
}

/* segments + 1 points around the circle of radius r from angle a, then the centre */
static ccVertex2F *circleVertices(jfloat cx, jfloat cy, jfloat r, jfloat a, jint segments, jfloat scale)
{
	const float coef = 2.0f * (float)M_PI / segments;
	ccVertex2F *vertices = calloc(segments + 2, sizeof(ccVertex2F));
	for (jint i = 0; i <= segments; i++) {
		float rads = i * coef;
		vertices[i].x = (r * cosf(rads + a) + cx) * scale;
		vertices[i].y = (r * sinf(rads + a) + cy) * scale;
	}
	vertices[segments + 1].x = cx * scale;
	vertices[segments + 1].y = cy * scale;
	return vertices;
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawPoint(JNIEnv *env, jclass cls,
		jfloat x, jfloat y, jfloat scaleFactor)
{
	ccVertex2F p = { x * scaleFactor, y * scaleFactor };
	drawVertices(GL_POINTS, &p, 1);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawPoints(JNIEnv *env, jclass cls,
		jobjectArray vertices, jint numberOfVertices, jfloat scaleFactor)
{
	ccVertex2F *points = pointVertices(env, vertices, numberOfVertices, scaleFactor);
	if (!points)
		return;
	drawVertices(GL_POINTS, points, numberOfVertices);
	free(points);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawLine(JNIEnv *env, jclass cls,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat scaleFactor)
{
	ccVertex2F vertices[2] = { { x1 * scaleFactor, y1 * scaleFactor }, { x2 * scaleFactor, y2 * scaleFactor } };
	drawVertices(GL_LINES, vertices, 2);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawPoly(JNIEnv *env, jclass cls,
		jobjectArray vertices, jint numberOfVertices, jboolean closePolygon, jfloat scaleFactor)
{
	ccVertex2F *points = pointVertices(env, vertices, numberOfVertices, scaleFactor);
	if (!points)
		return;
	drawVertices(closePolygon ? GL_LINE_LOOP : GL_LINE_STRIP, points, numberOfVertices);
	free(points);
}

/* the callers pass the radius, then the start angle in radians (named radiusX, radiusY in Java) */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawCircle(JNIEnv *env, jclass cls,
		jfloat cx, jfloat cy, jfloat r, jfloat a, jint segments, jboolean drawLineToCenter, jfloat scaleFactor)
{
	ccVertex2F *vertices = circleVertices(cx, cy, r, a, segments, scaleFactor);
	drawVertices(GL_LINE_STRIP, vertices, segments + (drawLineToCenter ? 2 : 1));
	free(vertices);
}

/* a filled disc: a fan from the centre over the rim */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccFillCircleDroid(JNIEnv *env, jclass cls,
		jfloat cx, jfloat cy, jfloat r, jfloat a, jint segments, jfloat scaleFactor)
{
	ccVertex2F *rim = circleVertices(cx, cy, r, a, segments, scaleFactor);
	ccVertex2F *fan = malloc(sizeof(ccVertex2F) * (segments + 2));
	fan[0] = rim[segments + 1];
	for (jint i = 0; i <= segments; i++)
		fan[i + 1] = rim[i];
	drawVertices(GL_TRIANGLE_FAN, fan, segments + 2);
	free(fan);
	free(rim);
}

/* origin, destination, control point */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawQuadBezier(JNIEnv *env, jclass cls,
		jfloat ox, jfloat oy, jfloat dx, jfloat dy, jfloat cx, jfloat cy, jint segments, jfloat scaleFactor)
{
	ccVertex2F *vertices = malloc(sizeof(ccVertex2F) * (segments + 1));
	float t = 0.0f;
	for (jint i = 0; i < segments; i++) {
		float x = powf(1 - t, 2) * ox + 2.0f * (1 - t) * t * cx + t * t * dx;
		float y = powf(1 - t, 2) * oy + 2.0f * (1 - t) * t * cy + t * t * dy;
		vertices[i] = (ccVertex2F){ x * scaleFactor, y * scaleFactor };
		t += 1.0f / segments;
	}
	vertices[segments] = (ccVertex2F){ dx * scaleFactor, dy * scaleFactor };
	drawVertices(GL_LINE_STRIP, vertices, segments + 1);
	free(vertices);
}

/* origin, first control point, second control point, destination */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_ccDrawCubicBezier(JNIEnv *env, jclass cls,
		jfloat ox, jfloat oy, jfloat c1x, jfloat c1y, jfloat c2x, jfloat c2y, jfloat dx, jfloat dy,
		jint segments, jfloat scaleFactor)
{
	ccVertex2F *vertices = malloc(sizeof(ccVertex2F) * (segments + 1));
	float t = 0.0f;
	for (jint i = 0; i < segments; i++) {
		float x = powf(1 - t, 3) * ox + 3.0f * powf(1 - t, 2) * t * c1x + 3.0f * (1 - t) * t * t * c2x + t * t * t * dx;
		float y = powf(1 - t, 3) * oy + 3.0f * powf(1 - t, 2) * t * c1y + 3.0f * (1 - t) * t * t * c2y + t * t * t * dy;
		vertices[i] = (ccVertex2F){ x * scaleFactor, y * scaleFactor };
		t += 1.0f / segments;
	}
	vertices[segments] = (ccVertex2F){ dx * scaleFactor, dy * scaleFactor };
	drawVertices(GL_LINE_STRIP, vertices, segments + 1);
	free(vertices);
}

/* a point in pixels, unscaled */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCDrawingPrimitives_nativeCCDrawPoint(JNIEnv *env, jobject self,
		jfloat x, jfloat y)
{
	ccVertex2F p = { x, y };
	drawVertices(GL_POINTS, &p, 1);
}
