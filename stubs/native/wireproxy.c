// Stand-in for the wireproxy executable (userspace WireGuard with a SOCKS5 front): reads the
// [Socks5] BindAddress from the config and listens there, accepting and closing connections.
#include <ctype.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

static char *trim(char *s)
{
    char *end;
    while (isspace((unsigned char)*s))
        s++;
    end = s + strlen(s);
    while (end > s && isspace((unsigned char)end[-1]))
        *--end = '\0';
    return s;
}

// Copies the [Socks5] section's BindAddress into out; returns 0 when found.
static int read_bind_address(const char *path, char *out, size_t size)
{
    FILE *f = fopen(path, "r");
    char line[512];
    int in_socks5 = 0, found = -1;

    if (!f)
        return -1;
    while (fgets(line, sizeof(line), f)) {
        char *s = trim(line), *eq;
        if (*s == '[') {
            in_socks5 = strcasecmp(s, "[Socks5]") == 0;
            continue;
        }
        eq = strchr(s, '=');
        if (!in_socks5 || !eq)
            continue;
        *eq = '\0';
        if (strcasecmp(trim(s), "BindAddress") == 0) {
            snprintf(out, size, "%s", trim(eq + 1));
            found = 0;
        }
    }
    fclose(f);
    return found;
}

int main(int argc, char **argv)
{
    char addr[256], *host, *port;
    struct addrinfo hints, *ai;
    int fd, one = 1;

    if (argc != 3 || strcmp(argv[1], "-c") != 0) {
        fprintf(stderr, "usage: %s -c <config>\n", argv[0]);
        return 1;
    }
    if (read_bind_address(argv[2], addr, sizeof(addr)) != 0) {
        fprintf(stderr, "wireproxy: no [Socks5] BindAddress in %s\n", argv[2]);
        return 1;
    }
    // Split host:port at the last colon; "[::1]:1080" loses its brackets.
    port = strrchr(addr, ':');
    if (!port || port[1] == '\0') {
        fprintf(stderr, "wireproxy: bad BindAddress: %s\n", addr);
        return 1;
    }
    *port++ = '\0';
    host = addr;
    if (*host == '[' && host[strlen(host) - 1] == ']') {
        host[strlen(host) - 1] = '\0';
        host++;
    }

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE;
    if (getaddrinfo(*host ? host : NULL, port, &hints, &ai) != 0) {
        fprintf(stderr, "wireproxy: cannot resolve %s:%s\n", host, port);
        return 1;
    }
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) != 0
            || bind(fd, ai->ai_addr, ai->ai_addrlen) != 0 || listen(fd, 16) != 0) {
        perror("wireproxy: listen");
        return 1;
    }
    freeaddrinfo(ai);
    printf("wireproxy: SOCKS5 listening on %s:%s\n", host, port);
    fflush(stdout);

    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client >= 0)
            close(client);
    }
}
