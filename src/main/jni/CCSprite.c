/*
 * CCSprite: the sprite's one quad in native memory. In batch mode CCTextureAtlas.setQuad copies
 * it into the atlas.
 */
#include <stdlib.h>
#include "cocos2d.h"

#define QUAD(q) ((ccV3F_C4B_T2F_Quad *)PTR(q))

static void setVertex(ccVertex3F *v, GLfloat x, GLfloat y, GLfloat z)
{
	v->x = x;
	v->y = y;
	v->z = z;
}

static void setTexCoords(ccTex2F *t, GLfloat u, GLfloat v)
{
	t->u = u;
	t->v = v;
}

JNIEXPORT jlong JNICALL Java_com_hg_android_cocos2d_CCSprite_createQuad(JNIEnv *env, jobject self)
{
	return HANDLE(calloc(1, sizeof(ccV3F_C4B_T2F_Quad)));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_deleteQuad(JNIEnv *env, jobject self, jlong q)
{
	free(PTR(q));
}

/* an upright rect: x1..x2 wide, y1..y2 high */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_setQuadVertices(JNIEnv *env, jobject self, jlong q,
		jfloat x1, jfloat x2, jfloat y1, jfloat y2)
{
	ccV3F_C4B_T2F_Quad *quad = QUAD(q);
	setVertex(&quad->bl.vertices, x1, y1, 0);
	setVertex(&quad->br.vertices, x2, y1, 0);
	setVertex(&quad->tl.vertices, x1, y2, 0);
	setVertex(&quad->tr.vertices, x2, y2, 0);
}

/* the corners bottom-left, bottom-right, top-left, top-right */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_setQuadVerticesEx(JNIEnv *env, jobject self, jlong q,
		jfloat x1, jfloat y1, jfloat z1, jfloat x2, jfloat y2, jfloat z2,
		jfloat x3, jfloat y3, jfloat z3, jfloat x4, jfloat y4, jfloat z4)
{
	ccV3F_C4B_T2F_Quad *quad = QUAD(q);
	setVertex(&quad->bl.vertices, x1, y1, z1);
	setVertex(&quad->br.vertices, x2, y2, z2);
	setVertex(&quad->tl.vertices, x3, y3, z3);
	setVertex(&quad->tr.vertices, x4, y4, z4);
}

/* an upright texture rect from its bottom-left (u1, v1) to its top-right (u2, v2) */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_setQuadCoordinatess(JNIEnv *env, jobject self, jlong q,
		jfloat u1, jfloat v1, jfloat u2, jfloat v2)
{
	ccV3F_C4B_T2F_Quad *quad = QUAD(q);
	setTexCoords(&quad->bl.texCoords, u1, v1);
	setTexCoords(&quad->br.texCoords, u2, v1);
	setTexCoords(&quad->tl.texCoords, u1, v2);
	setTexCoords(&quad->tr.texCoords, u2, v2);
}

/* the corners bottom-left, bottom-right, top-left, top-right */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_setQuadCoordinates(JNIEnv *env, jobject self, jlong q,
		jfloat u1, jfloat v1, jfloat u2, jfloat v2, jfloat u3, jfloat v3, jfloat u4, jfloat v4)
{
	ccV3F_C4B_T2F_Quad *quad = QUAD(q);
	setTexCoords(&quad->bl.texCoords, u1, v1);
	setTexCoords(&quad->br.texCoords, u2, v2);
	setTexCoords(&quad->tl.texCoords, u3, v3);
	setTexCoords(&quad->tr.texCoords, u4, v4);
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_setQuadColor(JNIEnv *env, jobject self, jlong q,
		jint r, jint g, jint b, jint a)
{
	ccV3F_C4B_T2F_Quad *quad = QUAD(q);
	ccColor4B color = { (GLubyte)r, (GLubyte)g, (GLubyte)b, (GLubyte)a };
	quad->bl.colors = quad->br.colors = quad->tl.colors = quad->tr.colors = color;
}

/* self render: the quad in the node's space, which CCNode.transform has set up */
JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCSprite_nativeDraw(JNIEnv *env, jobject self, jlong q, jint textureID)
{
	glBindTexture(GL_TEXTURE_2D, (GLuint)textureID);
	CC_VERTEX_POINTERS(q, ccV3F_C4B_T2F, 3, GL_UNSIGNED_BYTE);
	glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
}
