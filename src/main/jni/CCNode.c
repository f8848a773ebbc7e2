/*
 * CCNode.transform(boolean): multiplies the current GL matrix by the node's transform within its
 * parent, read from the node's fields. With ccConfig.CC_NODE_TRANSFORM_USING_AFFINE_MATRIX the
 * matrix is nodeToParentTransform(), cached in transformGL_ until isTransformGLDirty_ is set
 * again; otherwise it is built from GL translate/rotate/scale calls.
 */
#include "cocos2d.h"

static struct {
	jfieldID positionInPixels, anchorPointInPixels, rotation, scaleX, scaleY, vertexZ, isRelativeAnchorPoint;
	jfieldID camera, grid, transformGL, isTransformGLDirty;
	jmethodID nodeToParentTransform;
	jfieldID x, y;
	jmethodID a, b, c, d, tx, ty;
	jclass config;
	jfieldID usingAffineMatrix;
} ids;

static jboolean initIds(JNIEnv *env)
{
	jclass node = (*env)->FindClass(env, "com/hg/android/cocos2d/CCNode");
	jclass point = (*env)->FindClass(env, "com/hg/android/CoreGraphics/CGGeometry$CGPoint");
	jclass affine = (*env)->FindClass(env, "com/hg/android/CoreGraphics/CGAffineTransform");
	jclass config = (*env)->FindClass(env, "com/hg/android/cocos2d/ccConfig");
	if (!node || !point || !affine || !config)
		return JNI_FALSE;

	ids.positionInPixels = (*env)->GetFieldID(env, node, "positionInPixels_", "Lcom/hg/android/CoreGraphics/CGGeometry$CGPoint;");
	ids.anchorPointInPixels = (*env)->GetFieldID(env, node, "anchorPointInPixels_", "Lcom/hg/android/CoreGraphics/CGGeometry$CGPoint;");
	ids.rotation = (*env)->GetFieldID(env, node, "rotation_", "F");
	ids.scaleX = (*env)->GetFieldID(env, node, "scaleX_", "F");
	ids.scaleY = (*env)->GetFieldID(env, node, "scaleY_", "F");
	ids.vertexZ = (*env)->GetFieldID(env, node, "vertexZ_", "F");
	ids.isRelativeAnchorPoint = (*env)->GetFieldID(env, node, "isRelativeAnchorPoint_", "Z");
	ids.camera = (*env)->GetFieldID(env, node, "camera_", "Lcom/hg/android/cocos2d/CCCamera;");
	ids.grid = (*env)->GetFieldID(env, node, "grid_", "Lcom/hg/android/cocos2d/CCGrid$CCGridBase;");
	ids.transformGL = (*env)->GetFieldID(env, node, "transformGL_", "[F");
	ids.isTransformGLDirty = (*env)->GetFieldID(env, node, "isTransformGLDirty_", "Z");
	ids.nodeToParentTransform = (*env)->GetMethodID(env, node, "nodeToParentTransform", "()Lcom/hg/android/CoreGraphics/CGAffineTransform;");
	ids.x = (*env)->GetFieldID(env, point, "x", "F");
	ids.y = (*env)->GetFieldID(env, point, "y", "F");
	ids.a = (*env)->GetMethodID(env, affine, "a", "()F");
	ids.b = (*env)->GetMethodID(env, affine, "b", "()F");
	ids.c = (*env)->GetMethodID(env, affine, "c", "()F");
	ids.d = (*env)->GetMethodID(env, affine, "d", "()F");
	ids.tx = (*env)->GetMethodID(env, affine, "tx", "()F");
	ids.ty = (*env)->GetMethodID(env, affine, "ty", "()F");
	ids.usingAffineMatrix = (*env)->GetStaticFieldID(env, config, "CC_NODE_TRANSFORM_USING_AFFINE_MATRIX", "Z");
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	ids.config = (*env)->NewGlobalRef(env, config);
	return JNI_TRUE;
}

/* without subpixel rendering, positions are cut to whole pixels */
static GLfloat pixel(jboolean subpixel, GLfloat v)
{
	return subpixel ? v : (GLfloat)(long)v;
}

/* | a c 0 tx |
   | b d 0 ty |  as a column-major GL matrix
   | 0 0 1  0 |
   | 0 0 0  1 | */
static void affineToGL(JNIEnv *env, jobject t, GLfloat *m)
{
	m[2] = m[3] = m[6] = m[7] = m[8] = m[9] = m[11] = m[14] = 0.0f;
	m[10] = m[15] = 1.0f;
	m[0] = (*env)->CallFloatMethod(env, t, ids.a);
	m[1] = (*env)->CallFloatMethod(env, t, ids.b);
	m[4] = (*env)->CallFloatMethod(env, t, ids.c);
	m[5] = (*env)->CallFloatMethod(env, t, ids.d);
	m[12] = (*env)->CallFloatMethod(env, t, ids.tx);
	m[13] = (*env)->CallFloatMethod(env, t, ids.ty);
}

/* a camera set away from its default takes effect, unless a grid is drawing the node */
static jobject activeCamera(JNIEnv *env, jobject self)
{
	jobject camera = (*env)->GetObjectField(env, self, ids.camera);
	if (!camera)
		return NULL;
	jobject grid = (*env)->GetObjectField(env, self, ids.grid);
	if (grid) {
		jmethodID active = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, grid), "active", "()Z");
		if ((*env)->CallBooleanMethod(env, grid, active))
			return NULL;
	}
	jclass cls = (*env)->GetObjectClass(env, camera);
	if (!(*env)->CallBooleanMethod(env, camera, (*env)->GetMethodID(env, cls, "dirty", "()Z")))
		return NULL;
	return camera;
}

static void locate(JNIEnv *env, jobject camera)
{
	(*env)->CallVoidMethod(env, camera, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, camera), "locate", "()V"));
}

JNIEXPORT void JNICALL Java_com_hg_android_cocos2d_CCNode_transform(JNIEnv *env, jobject self, jboolean subpixel)
{
	if (!ids.config && !initIds(env))
		return;

	jobject anchor = (*env)->GetObjectField(env, self, ids.anchorPointInPixels);
	GLfloat ax = (*env)->GetFloatField(env, anchor, ids.x);
	GLfloat ay = (*env)->GetFloatField(env, anchor, ids.y);
	GLfloat vertexZ = (*env)->GetFloatField(env, self, ids.vertexZ);

	if ((*env)->GetStaticBooleanField(env, ids.config, ids.usingAffineMatrix)) {
		GLfloat m[16];
		jfloatArray transformGL = (*env)->GetObjectField(env, self, ids.transformGL);
		if ((*env)->GetBooleanField(env, self, ids.isTransformGLDirty)) {
			jobject t = (*env)->CallObjectMethod(env, self, ids.nodeToParentTransform);
			if ((*env)->ExceptionCheck(env))
				return;
			affineToGL(env, t, m);
			(*env)->SetFloatArrayRegion(env, transformGL, 0, 16, m);
			(*env)->SetBooleanField(env, self, ids.isTransformGLDirty, JNI_FALSE);
		} else {
			(*env)->GetFloatArrayRegion(env, transformGL, 0, 16, m);
		}
		glMultMatrixf(m);

		if (vertexZ != 0)
			glTranslatef(0, 0, vertexZ);

		jobject camera = activeCamera(env, self);
		if (camera) {
			jboolean translate = ax != 0.0f || ay != 0.0f;
			if (translate)
				glTranslatef(pixel(subpixel, ax), pixel(subpixel, ay), 0);
			locate(env, camera);
			if (translate)
				glTranslatef(pixel(subpixel, -ax), pixel(subpixel, -ay), 0);
		}
		return;
	}

	jobject position = (*env)->GetObjectField(env, self, ids.positionInPixels);
	GLfloat px = (*env)->GetFloatField(env, position, ids.x);
	GLfloat py = (*env)->GetFloatField(env, position, ids.y);
	GLfloat rotation = (*env)->GetFloatField(env, self, ids.rotation);
	GLfloat scaleX = (*env)->GetFloatField(env, self, ids.scaleX);
	GLfloat scaleY = (*env)->GetFloatField(env, self, ids.scaleY);
	jboolean anchored = ax != 0 || ay != 0;

	// translate
	if ((*env)->GetBooleanField(env, self, ids.isRelativeAnchorPoint) && anchored)
		glTranslatef(pixel(subpixel, -ax), pixel(subpixel, -ay), 0);

	if (anchored)
		glTranslatef(pixel(subpixel, px + ax), pixel(subpixel, py + ay), vertexZ);
	else if (px != 0 || py != 0 || vertexZ != 0)
		glTranslatef(pixel(subpixel, px), pixel(subpixel, py), vertexZ);

	// rotate
	if (rotation != 0)
		glRotatef(-rotation, 0.0f, 0.0f, 1.0f);

	// scale
	if (scaleX != 1.0f || scaleY != 1.0f)
		glScalef(scaleX, scaleY, 1.0f);

	jobject camera = activeCamera(env, self);
	if (camera)
		locate(env, camera);

	// restore and re-position point
	if (anchored)
		glTranslatef(pixel(subpixel, -ax), pixel(subpixel, -ay), 0);
}
