/*
 * CCParticleSystemQuad: one textured quad a particle, in native memory and mirrored into a GL
 * vertex buffer after each step; drawn through 6 indices a quad.
 */
#include <stdlib.h>
#include "cocos2d.h"

#define QUADS(q) ((ccV2F_C4F_T2F_Quad *)PTR(q))

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_createQuad(JNIEnv *env, jobject self, jint count)
{
	return HANDLE(calloc(count, sizeof(ccV2F_C4F_T2F_Quad)));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_freeQuad(JNIEnv *env, jobject self, jlong quad)
{
	free(PTR(quad));
}

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_createIndices(JNIEnv *env, jobject self, jint count)
{
	return HANDLE(calloc(count * 6, sizeof(GLushort)));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_freeIndices(JNIEnv *env, jobject self, jlong indices)
{
	free(PTR(indices));
}

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_genBuffers(JNIEnv *env, jobject self,
		jlong quads, jint count)
{
	GLuint id = 0;
	glGenBuffers(1, &id);
	glBindBuffer(GL_ARRAY_BUFFER, id);
	glBufferData(GL_ARRAY_BUFFER, sizeof(ccV2F_C4F_T2F_Quad) * count, PTR(quads), GL_DYNAMIC_DRAW);
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	return id;
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_deleteBuffers(JNIEnv *env, jobject self, jlong quadId)
{
	GLuint id = (GLuint)quadId;
	glDeleteBuffers(1, &id);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_initIndices(JNIEnv *env, jobject self,
		jlong indices, jint count)
{
	initIndices(PTR(indices), count);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_postStep(JNIEnv *env, jobject self,
		jlong quads, jlong quadsId, jint count)
{
	glBindBuffer(GL_ARRAY_BUFFER, (GLuint)quadsId);
	glBufferSubData(GL_ARRAY_BUFFER, 0, sizeof(ccV2F_C4F_T2F_Quad) * count, PTR(quads));
	glBindBuffer(GL_ARRAY_BUFFER, 0);
}

/* binds the texture and the buffer for draw; the Java side unbinds the buffer after it */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_prepareDraw(JNIEnv *env, jobject self,
		jlong quads, jlong quadsId, jint textureId)
{
	glBindTexture(GL_TEXTURE_2D, (GLuint)textureId);
	glBindBuffer(GL_ARRAY_BUFFER, (GLuint)quadsId);
	CC_VERTEX_POINTERS(0, ccV2F_C4F_T2F, 2, GL_FLOAT);
}

/* the corners top-left, top-right, bottom-left, bottom-right */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_setQuadVertices(JNIEnv *env, jobject self,
		jlong quads, jint idx, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4)
{
	ccV2F_C4F_T2F_Quad *q = &QUADS(quads)[idx];
	q->tl.vertices = (ccVertex2F){ x1, y1 };
	q->tr.vertices = (ccVertex2F){ x2, y2 };
	q->bl.vertices = (ccVertex2F){ x3, y3 };
	q->br.vertices = (ccVertex2F){ x4, y4 };
}

/* the same texture coordinates for every quad: bottom-left, bottom-right, top-left, top-right */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_setQuadUV(JNIEnv *env, jobject self,
		jlong quads, jint totalParticles, jfloat left, jfloat bottom, jfloat right, jfloat bottom2,
		jfloat left2, jfloat top, jfloat right2, jfloat top2)
{
	ccV2F_C4F_T2F_Quad *q = QUADS(quads);
	for (int i = 0; i < totalParticles; i++) {
		q[i].bl.texCoords = (ccTex2F){ left, bottom };
		q[i].br.texCoords = (ccTex2F){ right, bottom2 };
		q[i].tl.texCoords = (ccTex2F){ left2, top };
		q[i].tr.texCoords = (ccTex2F){ right2, top2 };
	}
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_setQuadColor(JNIEnv *env, jobject self,
		jlong quads, jint idx, jfloat r, jfloat g, jfloat b, jfloat a)
{
	ccV2F_C4F_T2F_Quad *q = &QUADS(quads)[idx];
	ccColor4F color = { r, g, b, a };
	q->bl.colors = q->br.colors = q->tl.colors = q->tr.colors = color;
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemQuad_draw(JNIEnv *env, jobject self,
		jlong indices, jint particleIdx)
{
	glDrawElements(GL_TRIANGLES, particleIdx * 6, GL_UNSIGNED_SHORT, PTR(indices));
}
