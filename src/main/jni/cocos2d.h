/*
 * Types shared by the engine's native code. The Java side keeps pointers to these in long
 * fields (the "handles"); the layouts are cocos2d's, so one quad is 4 vertices of 24 bytes.
 */
#ifndef COCOS2D_H
#define COCOS2D_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <GLES/gl.h>

#define PTR(handle) ((void *)(intptr_t)(handle))
#define HANDLE(ptr) ((jlong)(intptr_t)(ptr))

typedef struct { GLfloat x, y; } ccVertex2F;
typedef struct { GLfloat x, y, z; } ccVertex3F;
typedef struct { GLubyte r, g, b, a; } ccColor4B;
typedef struct { GLfloat r, g, b, a; } ccColor4F;
typedef struct { GLfloat u, v; } ccTex2F;

/* a vertex of sprites and atlases */
typedef struct {
	ccVertex3F vertices;
	ccColor4B colors;
	ccTex2F texCoords;
} ccV3F_C4B_T2F;

/* memory order tl, bl, tr, br: drawn as a triangle strip of 4, or through the atlas indices */
typedef struct {
	ccV3F_C4B_T2F tl, bl, tr, br;
} ccV3F_C4B_T2F_Quad;

/* a vertex of particle quads */
typedef struct {
	ccVertex2F vertices;
	ccColor4F colors;
	ccTex2F texCoords;
} ccV2F_C4F_T2F;

typedef struct {
	ccV2F_C4F_T2F tl, bl, tr, br;
} ccV2F_C4F_T2F_Quad;

/* points GL's vertex, colour and texture coordinate arrays into interleaved vertices of type
   at base (a memory address, or 0 for the start of the bound buffer) */
#define CC_VERTEX_POINTERS(base, type, coords, colorType) \
	glVertexPointer(coords, GL_FLOAT, sizeof(type), (const GLvoid *)((intptr_t)(base) + offsetof(type, vertices))); \
	glColorPointer(4, colorType, sizeof(type), (const GLvoid *)((intptr_t)(base) + offsetof(type, colors))); \
	glTexCoordPointer(2, GL_FLOAT, sizeof(type), (const GLvoid *)((intptr_t)(base) + offsetof(type, texCoords)))

/* the indices of count quads: two triangles each, the second with inverted index */
static inline void initIndices(GLushort *idx, int count)
{
	for (int i = 0; i < count; i++) {
		idx[i*6+0] = i*4+0;
		idx[i*6+1] = i*4+1;
		idx[i*6+2] = i*4+2;
		idx[i*6+3] = i*4+3;
		idx[i*6+4] = i*4+2;
		idx[i*6+5] = i*4+1;
	}
}

#endif
