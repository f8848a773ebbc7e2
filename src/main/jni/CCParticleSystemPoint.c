/*
 * CCParticleSystemPoint: one point sprite a particle, in native memory and mirrored into a GL
 * vertex buffer after each step.
 */
#include <stdlib.h>
#include "cocos2d.h"

typedef struct {
	ccVertex2F pos;
	ccColor4F color;
	GLfloat size;
} ccPointSprite;

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_createVertices(JNIEnv *env, jobject self,
		jint numParticles)
{
	return HANDLE(calloc(numParticles, sizeof(ccPointSprite)));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_deleteVertices(JNIEnv *env, jobject self,
		jlong verticesRef)
{
	free(PTR(verticesRef));
}

JNIEXPORT jint JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_genBuffers(JNIEnv *env, jobject self,
		jlong verticesRef, jint numParticles)
{
	GLuint id = 0;
	glGenBuffers(1, &id);
	glBindBuffer(GL_ARRAY_BUFFER, id);
	glBufferData(GL_ARRAY_BUFFER, sizeof(ccPointSprite) * numParticles, PTR(verticesRef), GL_DYNAMIC_DRAW);
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	return (jint)id;
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_deleteBuffers(JNIEnv *env, jobject self,
		jint verticesId)
{
	GLuint id = (GLuint)verticesId;
	glDeleteBuffers(1, &id);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_updateVertex(JNIEnv *env, jobject self,
		jlong vertices, jint idx, jfloat x, jfloat y, jfloat size, jfloat r, jfloat g, jfloat b, jfloat a)
{
	ccPointSprite *v = (ccPointSprite *)PTR(vertices) + idx;
	v->pos = (ccVertex2F){ x, y };
	v->size = size;
	v->color = (ccColor4F){ r, g, b, a };
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_nativePostStep(JNIEnv *env, jobject self,
		jlong vertices, jint verticesId, jint particleCount)
{
	glBindBuffer(GL_ARRAY_BUFFER, (GLuint)verticesId);
	glBufferSubData(GL_ARRAY_BUFFER, 0, sizeof(ccPointSprite) * particleCount, PTR(vertices));
	glBindBuffer(GL_ARRAY_BUFFER, 0);
}

/* binds the texture and the buffer for glDrawArrays(GL_POINTS); unbindBuffers undoes it */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_prepareDraw(JNIEnv *env, jobject self,
		jlong vertices, jint textureId, jint verticesId)
{
	// points take their texture coordinates from the point sprite, not from an array
	glDisableClientState(GL_TEXTURE_COORD_ARRAY);

	glBindTexture(GL_TEXTURE_2D, (GLuint)textureId);
	glEnable(GL_POINT_SPRITE_OES);
	glTexEnvi(GL_POINT_SPRITE_OES, GL_COORD_REPLACE_OES, GL_TRUE);

	glBindBuffer(GL_ARRAY_BUFFER, (GLuint)verticesId);
	glVertexPointer(2, GL_FLOAT, sizeof(ccPointSprite), (const GLvoid *)offsetof(ccPointSprite, pos));
	glColorPointer(4, GL_FLOAT, sizeof(ccPointSprite), (const GLvoid *)offsetof(ccPointSprite, color));
	glEnableClientState(GL_POINT_SIZE_ARRAY_OES);
	glPointSizePointerOES(GL_FLOAT, sizeof(ccPointSprite), (const GLvoid *)offsetof(ccPointSprite, size));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCParticleSystemPoint_unbindBuffers(JNIEnv *env, jobject self)
{
	glBindBuffer(GL_ARRAY_BUFFER, 0);
	glDisableClientState(GL_POINT_SIZE_ARRAY_OES);
	glDisable(GL_POINT_SPRITE_OES);

	// restore the default state
	glEnableClientState(GL_TEXTURE_COORD_ARRAY);
}
