/*
 * CCTextureAtlas: an array of capacity quads and 6 indices a quad (two triangles), both in
 * native memory. Java keeps the counts; these keep and draw the data.
 */
#include <stdlib.h>
#include <string.h>
#include "cocos2d.h"

#define QUADS(q) ((ccV3F_C4B_T2F_Quad *)PTR(q))

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_createQuad(JNIEnv *env, jobject self, jint capacity)
{
	return HANDLE(calloc(capacity, sizeof(ccV3F_C4B_T2F_Quad)));
}

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_createIndices(JNIEnv *env, jobject self, jint capacity)
{
	return HANDLE(calloc(capacity * 6, sizeof(GLushort)));
}

/* the old pointer is no longer valid afterwards; initIndices fills the indices again */
JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_resizeIndices(JNIEnv *env, jobject self,
		jlong indices, jint newCapacity)
{
	return HANDLE(realloc(PTR(indices), newCapacity * 6 * sizeof(GLushort)));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_initIndices(JNIEnv *env, jobject self,
		jlong indices, jint capacity)
{
	initIndices(PTR(indices), capacity);
}

/* keeps the quads that fit; the old pointer is no longer valid afterwards */
JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_resizeCapacity(JNIEnv *env, jobject self,
		jlong quads, jint newCapacity)
{
	return HANDLE(realloc(PTR(quads), newCapacity * sizeof(ccV3F_C4B_T2F_Quad)));
}

/* moves the quad at srcIndex to dstIndex, shifting the quads in between by one */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_nativeInsertQuadFromIndex(JNIEnv *env, jobject self,
		jlong quads, jint dstIndex, jint srcIndex)
{
	ccV3F_C4B_T2F_Quad *q = QUADS(quads);
	int howMany = abs(srcIndex - dstIndex);
	int dst = srcIndex;
	int src = srcIndex + 1;
	if (srcIndex > dstIndex) {
		dst = dstIndex + 1;
		src = dstIndex;
	}

	ccV3F_C4B_T2F_Quad backup = q[srcIndex];
	memmove(&q[dst], &q[src], sizeof(q[0]) * howMany);
	q[dstIndex] = backup;
}

/* copies remaining quads from srcIndex to dstIndex; the ranges may overlap */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_moveQuad(JNIEnv *env, jobject self,
		jlong quads, jint dstIndex, jint srcIndex, jint remaining)
{
	ccV3F_C4B_T2F_Quad *q = QUADS(quads);
	memmove(&q[dstIndex], &q[srcIndex], sizeof(q[0]) * remaining);
}

/* copies one quad (a sprite's, from CCSprite.createQuad) into slot index */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_setQuad(JNIEnv *env, jobject self,
		jlong quads, jint index, jlong quadPtr)
{
	QUADS(quads)[index] = *QUADS(quadPtr);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_drawNumberOfQuads(JNIEnv *env, jobject self,
		jlong quads, jlong indices, jint numberOfQuads, jint texName)
{
	glBindTexture(GL_TEXTURE_2D, (GLuint)texName);
	CC_VERTEX_POINTERS(quads, ccV3F_C4B_T2F, 3, GL_UNSIGNED_BYTE);
	glDrawElements(GL_TRIANGLES, numberOfQuads * 6, GL_UNSIGNED_SHORT, PTR(indices));
}

static void setVertex(ccV3F_C4B_T2F *vertex, const jfloat *v)
{
	vertex->vertices = (ccVertex3F){ v[0], v[1], v[2] };
	vertex->colors = (ccColor4B){ (GLubyte)v[4], (GLubyte)v[5], (GLubyte)v[6], (GLubyte)v[3] };
	vertex->texCoords = (ccTex2F){ v[7], v[8] };
}

/* the corners top-left, top-right, bottom-left, bottom-right, each as x, y, z, a, r, g, b, u, v */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCTextureAtlas_setQuadEx(JNIEnv *env, jobject self,
		jlong quads, jint index,
		jfloat v0, jfloat v1, jfloat v2, jfloat v3, jfloat v4, jfloat v5, jfloat v6, jfloat v7, jfloat v8,
		jfloat v9, jfloat v10, jfloat v11, jfloat v12, jfloat v13, jfloat v14, jfloat v15, jfloat v16, jfloat v17,
		jfloat v18, jfloat v19, jfloat v20, jfloat v21, jfloat v22, jfloat v23, jfloat v24, jfloat v25, jfloat v26,
		jfloat v27, jfloat v28, jfloat v29, jfloat v30, jfloat v31, jfloat v32, jfloat v33, jfloat v34, jfloat v35)
{
	const jfloat v[36] = {
		v0, v1, v2, v3, v4, v5, v6, v7, v8,
		v9, v10, v11, v12, v13, v14, v15, v16, v17,
		v18, v19, v20, v21, v22, v23, v24, v25, v26,
		v27, v28, v29, v30, v31, v32, v33, v34, v35 };
	ccV3F_C4B_T2F_Quad *q = &QUADS(quads)[index];
	setVertex(&q->tl, v);
	setVertex(&q->tr, v + 9);
	setVertex(&q->bl, v + 18);
	setVertex(&q->br, v + 27);
}
