/*
 * Stand-in for the native video library that the app's FFMpegService loads
 * (System.loadLibrary("videokit")). naRun takes an ffmpeg command line whose first entry is
 * "ffmpeg" and runs it with the system's ffmpeg, returning when that process has finished.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_jalrotra_vello_FFMpegService_naRun(JNIEnv *env, jobject self, jobjectArray argv)
{
	int n = (*env)->GetArrayLength(env, argv), i;
	if (n == 0)
		return;
	/* the command line as given, then NULL */
	char **args = calloc(n + 1, sizeof(char *));
	jstring *strs = calloc(n, sizeof(jstring));
	for (i = 0; i < n; i++) {
		strs[i] = (*env)->GetObjectArrayElement(env, argv, i);
		args[i] = (char *) (*env)->GetStringUTFChars(env, strs[i], NULL);
	}

	pid_t pid = fork();
	if (pid == 0) {
		/* ffmpeg reads keys from stdin: give it none, not the JVM's */
		int fd = open("/dev/null", O_RDONLY);
		if (fd >= 0)
			dup2(fd, 0);
		execvp(args[0], args);
		_exit(127);
	}
	while (pid > 0 && waitpid(pid, NULL, 0) < 0 && errno == EINTR)
		;

	for (i = 0; i < n; i++) {
		(*env)->ReleaseStringUTFChars(env, strs[i], args[i]);
		(*env)->DeleteLocalRef(env, strs[i]);
	}
	free(strs);
	free(args);
}
